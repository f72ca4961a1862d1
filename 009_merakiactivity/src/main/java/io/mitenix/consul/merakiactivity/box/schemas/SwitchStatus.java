/*
 * Holds the list of per-port records for one switch and lets callers pick ports by a predicate,
 * either all matches or the first one. PortStatus carries each port's flags, counters and strings.
 * It also holds optional nested records for usage totals, two neighbour-report kinds (Cpd and
 * Lldp), traffic rates and secure-port settings, each null until set. Every class uses a getter
 * named after the field and a setter that returns this, so a port can be built as new
 * PortStatus().portId(1).enabled(true). The filter methods read whatever list was last stored, so
 * set the list before querying it.
 */
package io.mitenix.consul.merakiactivity.box.schemas;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class SwitchStatus implements Serializable {
    /**
     * Starts as an empty ArrayList, so both filter methods return empty or null results rather
     * than throwing before any list is set.
     */
    private List<PortStatus> portStatus = new ArrayList<>();


    /**
     * Returns the stored list itself, so callers that add or remove entries change this switch's
     * ports directly.
     */
    public List<PortStatus> portStatusList() {
        return portStatus;
    }

    /**
     * Streams the stored list in order and collects the matches into a separate list. For ports
     * with ids 1, 2 and 3 and the condition p -> p.portId() != 2, it returns ports 1 and 3. When
     * nothing matches, the result is empty, never null. The PortStatus objects in the result are
     * the same ones held here, so changing one changes the stored port.
     */
    public List<PortStatus> portStatusList(Predicate<PortStatus> condition) {
        return portStatus.stream().filter(condition).collect(Collectors.toList());
    }

    /**
     * Scans in list order and stops at the first match. For ports 1, 2 and 3 and the condition p
     * -> p.portId() > 1, it returns port 2. With no match it returns null rather than throwing, so
     * callers must check the result. If the first match is a null element, findFirst throws
     * NullPointerException.
     */
    public PortStatus portStatus(Predicate<PortStatus> condition) {
        return portStatus.stream().filter(condition).findFirst().orElse(null);
    }

    /**
     * Overloads the filter method by parameter type: a List sets the ports, while a Predicate
     * queries them. The list is stored as given. After portStatusList(null), the getter returns
     * null and both filter methods throw NullPointerException when they call stream().
     */
    public SwitchStatus portStatusList(List<PortStatus> portStatus) {
        this.portStatus = portStatus;
        return this;
    }

    /**
     * One port's record; the nested classes below hang off it as optional parts.
     */
    public static class PortStatus implements Serializable {
        private int portId = 0;
        /**
         * A Boolean wrapper that starts as false, but enabled(null) is accepted. Unboxing that
         * null into a boolean, as in if (port.enabled()), throws NullPointerException.
         */
        private Boolean enabled = false;
        private String status;
        /**
         * Like enabled, this Boolean starts false but can be set to null, so unboxing it needs the
         * same care.
         */
        private Boolean isUplink = false;
        /**
         * Errors and warnings start as empty lists, so iterating them is safe until a setter
         * stores null.
         */
        private List<String> errors = new ArrayList<>();
        private List<String> warnings = new ArrayList<>();
        private String speed;
        private String duplex;
        /**
         * A primitive counter defaulting to 0, so an unset count and a real zero look the same.
         */
        private int clientCount = 0;
        /**
         * A primitive double defaulting to 0.0; it is stored as given and not derived from any
         * other field.
         */
        private double powerUsageInWh = 0.0;
        /**
         * The nested records from here down start as null. A caller reading, for example,
         * port.lldp().systemName() must check lldp() first.
         */
        private UsageInKb usageInKb;
        private Cpd cpd;
        private Lldp lldp;
        private TrafficInKbps trafficInKbps;
        private SecurePort securePort;

        public int portId() {
            return portId;
        }

        public Boolean enabled() {
            return enabled;
        }

        public String status() {
            return status;
        }

        public Boolean isUplink() {
            return isUplink;
        }

        public List<String> errors() {
            return errors;
        }

        public List<String> warnings() {
            return warnings;
        }

        public String speed() {
            return speed;
        }

        public String duplex() {
            return duplex;
        }

        public int clientCount() {
            return clientCount;
        }

        public double powerUsageInWh() {
            return powerUsageInWh;
        }

        public UsageInKb usageInKb() {
            return usageInKb;
        }

        public Cpd cpd() {
            return cpd;
        }

        public Lldp lldp() {
            return lldp;
        }

        public TrafficInKbps trafficInKbps() {
            return trafficInKbps;
        }

        public SecurePort securePort() {
            return securePort;
        }

        public PortStatus portId(int portId) {
            this.portId = portId;
            return this;
        }

        public PortStatus enabled(Boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public PortStatus status(String status) {
            this.status = status;
            return this;
        }

        /**
         * The parameter name differs from the field, so the plain assignment reaches the field
         * without this.
         */
        public PortStatus isUplink(Boolean uplink) {
            isUplink = uplink;
            return this;
        }

        /**
         * Stores the caller's list itself; later edits to that list show up in errors().
         */
        public PortStatus errors(List<String> errors) {
            this.errors = errors;
            return this;
        }

        public PortStatus warnings(List<String> warnings) {
            this.warnings = warnings;
            return this;
        }

        public PortStatus speed(String speed) {
            this.speed = speed;
            return this;
        }

        public PortStatus duplex(String duplex) {
            this.duplex = duplex;
            return this;
        }

        public PortStatus clientCount(int clientCount) {
            this.clientCount = clientCount;
            return this;
        }

        public PortStatus powerUsageInWh(double powerUsageInWh) {
            this.powerUsageInWh = powerUsageInWh;
            return this;
        }

        public PortStatus usageInKb(UsageInKb usageInKb) {
            this.usageInKb = usageInKb;
            return this;
        }

        public PortStatus cpd(Cpd cpd) {
            this.cpd = cpd;
            return this;
        }

        public PortStatus lldp(Lldp lldp) {
            this.lldp = lldp;
            return this;
        }

        public PortStatus trafficInKbps(TrafficInKbps trafficInKbps) {
            this.trafficInKbps = trafficInKbps;
            return this;
        }

        public PortStatus securePort(SecurePort securePort) {
            this.securePort = securePort;
            return this;
        }

        /**
         * Byte totals for the port, kept as three Long values.
         */
        public static class UsageInKb implements Serializable {
            /**
             * Long wrappers start at 0L but, unlike TrafficInKbps's primitive doubles, can be set
             * to null. Auto-unboxing a null into long throws NullPointerException. Total is stored
             * on its own and not computed from sent and recv: with sent 300 and recv 200, total
             * stays 0 unless total(500L) is also called.
             */
            private Long total = 0L;
            private Long sent = 0L;
            private Long recv = 0L;

            public Long total() {
                return total;
            }

            public Long sent() {
                return sent;
            }

            public Long recv() {
                return recv;
            }

            public UsageInKb total(Long total) {
                this.total = total;
                return this;
            }

            public UsageInKb sent(Long sent) {
                this.sent = sent;
                return this;
            }

            public UsageInKb recv(Long recv) {
                this.recv = recv;
                return this;
            }
        }

        /**
         * A neighbour report with String fields and one int, each settable through a chaining
         * setter.
         */
        public static class Cpd implements Serializable {
            private String systemName;
            private String platform;
            private String deviceId;
            /**
             * Held as a String here, while PortStatus keeps its own portId as an int. Values move
             * between the two only with an explicit conversion.
             */
            private String portId;
            /**
             * A primitive int defaulting to 0, so zero also stands for a value never set.
             */
            private int nativeVlan = 0;
            private String address;
            private String managementAddress;
            private String version;
            private String vtpManagementDomain;
            private String capabilities;

            public String systemName() {
                return systemName;
            }

            public String platform() {
                return platform;
            }

            public String deviceId() {
                return deviceId;
            }

            public String portId() {
                return portId;
            }

            public int nativeVlan() {
                return nativeVlan;
            }

            public String address() {
                return address;
            }

            public String managementAddress() {
                return managementAddress;
            }

            public String version() {
                return version;
            }

            public String vtpManagementDomain() {
                return vtpManagementDomain;
            }

            public String capabilities() {
                return capabilities;
            }

            public Cpd systemName(String systemName) {
                this.systemName = systemName;
                return this;
            }

            public Cpd platform(String platform) {
                this.platform = platform;
                return this;
            }

            public Cpd deviceId(String deviceId) {
                this.deviceId = deviceId;
                return this;
            }

            public Cpd portId(String portId) {
                this.portId = portId;
                return this;
            }

            public Cpd nativeVlan(int nativeVlan) {
                this.nativeVlan = nativeVlan;
                return this;
            }

            public Cpd address(String address) {
                this.address = address;
                return this;
            }

            public Cpd managementAddress(String managementAddress) {
                this.managementAddress = managementAddress;
                return this;
            }

            public Cpd version(String version) {
                this.version = version;
                return this;
            }

            public Cpd vtpManagementDomain(String vtpManagementDomain) {
                this.vtpManagementDomain = vtpManagementDomain;
                return this;
            }

            public Cpd capabilities(String capabilities) {
                this.capabilities = capabilities;
                return this;
            }
        }

        /**
         * A second neighbour-report kind whose String fields and two int VLAN fields follow the
         * same getter and setter pattern as Cpd.
         */
        public static class Lldp implements Serializable {
            private String systemName;
            private String systemDescription;
            private String chassisId;
            private String portId;
            /**
             * Both VLAN ints default to 0 and cannot be null, so an unset VLAN reads as 0.
             */
            private int managementVlan = 0;
            private int portVlan = 0;
            private String managementAddress;
            private String portDescription;
            private String systemCapabilities;

            public String systemName() {
                return systemName;
            }

            public String systemDescription() {
                return systemDescription;
            }

            public String chassisId() {
                return chassisId;
            }

            public String portId() {
                return portId;
            }

            public int managementVlan() {
                return managementVlan;
            }

            public int portVlan() {
                return portVlan;
            }

            public String managementAddress() {
                return managementAddress;
            }

            public String portDescription() {
                return portDescription;
            }

            public String systemCapabilities() {
                return systemCapabilities;
            }

            public Lldp systemName(String systemName) {
                this.systemName = systemName;
                return this;
            }

            public Lldp systemDescription(String systemDescription) {
                this.systemDescription = systemDescription;
                return this;
            }

            public Lldp chassisId(String chassisId) {
                this.chassisId = chassisId;
                return this;
            }

            public Lldp portId(String portId) {
                this.portId = portId;
                return this;
            }

            public Lldp managementVlan(int managementVlan) {
                this.managementVlan = managementVlan;
                return this;
            }

            public Lldp portVlan(int portVlan) {
                this.portVlan = portVlan;
                return this;
            }

            public Lldp managementAddress(String managementAddress) {
                this.managementAddress = managementAddress;
                return this;
            }

            public Lldp portDescription(String portDescription) {
                this.portDescription = portDescription;
                return this;
            }

            public Lldp systemCapabilities(String systemCapabilities) {
                this.systemCapabilities = systemCapabilities;
                return this;
            }
        }

        /**
         * Rates for the port held as primitive doubles, so none can be null.
         */
        public static class TrafficInKbps implements Serializable {
            /**
             * Like UsageInKb, total is set independently: sent 1.5 and recv 2.5 leave total at 0.0
             * unless total(4.0) is called.
             */
            private double total = 0.0;
            private double sent = 0.0;
            private double recv = 0.0;

            public double total() {
                return total;
            }

            public double sent() {
                return sent;
            }

            public double recv() {
                return recv;
            }

            public TrafficInKbps total(double total) {
                this.total = total;
                return this;
            }

            public TrafficInKbps sent(double sent) {
                this.sent = sent;
                return this;
            }

            public TrafficInKbps recv(double recv) {
                this.recv = recv;
                return this;
            }
        }

        /**
         * Secure-port state: two Boolean flags, a status String and an optional ConfigOverrides
         * record.
         */
        public static class SecurePort implements Serializable {
            /**
             * Both flags start false, but the setters accept null, which throws on unboxing into
             * boolean.
             */
            private Boolean enabled = false;
            private Boolean active = false;
            private String authenticationStatus;
            /**
             * Null until configOverrides(...) is called, so check it before reading vlan or type.
             */
            private ConfigOverrides configOverrides;

            public Boolean enabled() {
                return enabled;
            }

            public Boolean active() {
                return active;
            }

            public String authenticationStatus() {
                return authenticationStatus;
            }

            public ConfigOverrides configOverrides() {
                return configOverrides;
            }

            public SecurePort enabled(Boolean enabled) {
                this.enabled = enabled;
                return this;
            }

            public SecurePort active(Boolean active) {
                this.active = active;
                return this;
            }

            public SecurePort authenticationStatus(String authenticationStatus) {
                this.authenticationStatus = authenticationStatus;
                return this;
            }

            public SecurePort configOverrides(ConfigOverrides configOverrides) {
                this.configOverrides = configOverrides;
                return this;
            }

            /**
             * Override settings: a type String, two int VLAN numbers defaulting to 0 and an
             * allowed-VLAN String.
             */
            public static class ConfigOverrides implements Serializable {
                private String type;
                private int vlan = 0;
                private int voiceVlan = 0;
                /**
                 * Kept as one String, not a list of numbers, so any splitting or parsing is left
                 * to the caller.
                 */
                private String allowedVlans;

                public String type() {
                    return type;
                }

                public int vlan() {
                    return vlan;
                }

                public int voiceVlan() {
                    return voiceVlan;
                }

                public String allowedVlans() {
                    return allowedVlans;
                }

                public ConfigOverrides type(String type) {
                    this.type = type;
                    return this;
                }

                public ConfigOverrides vlan(int vlan) {
                    this.vlan = vlan;
                    return this;
                }

                public ConfigOverrides voiceVlan(int voiceVlan) {
                    this.voiceVlan = voiceVlan;
                    return this;
                }

                public ConfigOverrides allowedVlans(String allowedVlans) {
                    this.allowedVlans = allowedVlans;
                    return this;
                }
            }
        }

    }
}
