SELECT TOP 100 SUBSTRING(st.text, qs.statement_start_offset / 2 + 1,
	(CASE qs.statement_end_offset WHEN -1 THEN DATALENGTH(st.text) ELSE qs.statement_end_offset END - qs.statement_start_offset) / 2 + 1) AS statement_text,
	qs.total_worker_time / 1000.0 AS total_cpu_time,
	qs.total_elapsed_time / 1000.0 AS total_time_elapsed,
	qs.execution_count,
	qs.total_logical_writes / qs.execution_count AS avg_logical_writes,
	qs.total_logical_reads / qs.execution_count AS avg_logical_reads,
	qs.total_physical_reads / qs.execution_count AS avg_physical_reads
FROM sys.dm_exec_query_stats qs CROSS APPLY sys.dm_exec_sql_text(qs.sql_handle) st
ORDER BY qs.total_worker_time DESC
