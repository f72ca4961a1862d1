/*
 * Starts periodic sampling of machine status through the shared scheduler. responseTo checks a
 * flag in the store and builds a job named "samplingServerStatus" that carries the context, tag
 * map and store in its job data. It schedules that job under the trigger key SamplingServerStatus
 * to repeat every time_interval_ms milliseconds, then sets the flag. Each firing of SamplingJob
 * measures the computer and sends the result as text to a queue for this host. StopSamplingRequest
 * unschedules by the same trigger key and clears the flag, so KEY ties the two handlers together.
 */
package io.mitenix.consul.monitoringactivity.service.requesthandlers;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.scheduler.AlexandriaScheduler;
import io.mitenix.alexandria.scheduler.ScheduledTrigger;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.monitoringactivity.actions.ComputerMeasurementAction;
import io.mitenix.consul.monitoringactivity.model.Consumption;
import io.mitenix.consul.terminal.RequestAttendant;
import io.mitenix.cosmos.datahub.measurements.monitoring.Computer;

import jakarta.jms.Message;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.SimpleTrigger;
import org.quartz.TriggerBuilder;

public class StartSamplingRequest implements RequestAttendant {

    /**
     * Trigger name shared with StopSamplingRequest, which unschedules by it.
     */
    public static final String KEY = "SamplingServerStatus";
    public static final String ID = "startSampling";
    private final Activity.Context context;
    private final AlexandriaScheduler scheduler;
    private final Map<String, String> applications;
    private final Activity.Store store;

    public StartSamplingRequest(Activity.Context context, AlexandriaScheduler scheduler, Map<String, String> applications, Activity.Store store) {
        this.context = context;
        this.scheduler = scheduler;
        this.applications = applications;
        this.store = store;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public RequestResult responseTo(Message request) {
        try {
            // When the flag is already set, this returns success without scheduling, so a repeated
            // start adds no second trigger.
            if (Boolean.TRUE.equals(store.get("monitor#sampling-trigger", Boolean.class))) return new RequestResult(true, "Already sampling");
            // Interval in milliseconds, read as an int JMS property; for example, 5000 fires the
            // job every five seconds.
            int timeInterval = request.getIntProperty("time_interval_ms");
            JobDetail job = JobBuilder.newJob(SamplingJob.class).withIdentity("samplingServerStatus").build();
            // The scheduler creates the job instance itself, so the collaborators travel in the
            // job data map and SamplingJob.execute reads them back under these same keys.
            job.getJobDataMap().put("context", context);
            job.getJobDataMap().put("tags", applications);
            job.getJobDataMap().put("store", store);
            SimpleTrigger trigger = TriggerBuilder.newTrigger().withIdentity(KEY).withSchedule(schedule(timeInterval)).build();
            scheduler.scheduleJob(job, trigger);

            // The flag is written only after scheduleJob returns; if scheduling throws, the flag
            // stays unset and the error text is returned.
            store.put("monitor#sampling-trigger", "true");
            return new RequestResult(true, "Starting sampling");
        } catch (Throwable e) {
            Logger.error(e);
            return new RequestResult(false, e.getMessage());
        }
    }

    @Override
    public boolean isAvailable(Message message) {
        // Never offered as an available operation.
        return false;
    }

    private static SimpleScheduleBuilder schedule(int timeInterval) {
        // repeatForever keeps the trigger firing until it is unscheduled.
        return SimpleScheduleBuilder.simpleSchedule().withIntervalInMilliseconds(timeInterval).repeatForever();
    }

    public static class SamplingJob implements ScheduledTrigger {

        /**
         * Static, so it guards every SamplingJob instance: a firing that starts while an earlier
         * one is still measuring returns at once instead of overlapping.
         */
        private static final AtomicBoolean running = new AtomicBoolean(false);

        @Override
        public void execute(JobExecutionContext context) {
            if(!running.compareAndSet(false, true)) return;
            try {
                Activity.Context activityContext = (Activity.Context) context.getMergedJobDataMap().get("context");
                Map<String, String> tags = (Map<String, String>) context.getMergedJobDataMap().get("tags");
                Activity.Store store = (Activity.Store) context.getMergedJobDataMap().get("store");
                // The measurement combines the stored "status" consumption value with the shared
                // tag map.
                Computer computer = new ComputerMeasurementAction(activityContext.observer(), activityContext.system(), activityContext.hostName(), tags, store.get("status", Consumption.class)).execute();
                // The queue name embeds the host, so host node1 sends to
                // service.consul.node1.samplingstatus.
                activityContext.terminal().connector().sendQueueMessage("service.consul." + activityContext.hostName() + ".samplingstatus", computer.toString());
            } catch (Exception e) {
                Logger.error(e);
            }
            // The flag is cleared after the catch, so a failed sample does not block later
            // firings.
            running.setRelease(false);
        }
    }

}
