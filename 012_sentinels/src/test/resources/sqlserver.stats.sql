SELECT statement_text, total_cpu_time, total_time_elapsed, execution_count, avg_logical_writes, avg_logical_reads, avg_physical_reads FROM query_stats
