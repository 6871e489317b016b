/*
 * Holds one API's summary as InstruStore.loadStats fills it: every value is the string a SQL
 * aggregate returned, including the row count. The p50, p80 and p95 fields are averages of the
 * fastest 50, 80 and 95 percent of timings, with the row count rounded down (10 rows gives 5, 8
 * and 9); with a single row they all equal the minimum.
 */
package com.zenrivio.csp.common.instrumentation;

/**
 * POJO class for Instrumentation information for each API which can be
 * serialized to prepare NG EVENT
 * 
 * @see InstruStore
 */
public class InstruStats {
	
    private String apiName;
    private String minTime;
    private String maxTime;
    private String avgTime;
    private String count;
    private String p50Time;
    private String p80Time;
    private String p95Time;
    
	public String getApiName() {
		return apiName;
	}
	public void setApiName(String apiName) {
		this.apiName = apiName;
	}
	public String getMinTime() {
		return minTime;
	}
	public void setMinTime(String minTime) {
		this.minTime = minTime;
	}
	public String getMaxTime() {
		return maxTime;
	}
	public void setMaxTime(String maxTime) {
		this.maxTime = maxTime;
	}
	public String getAvgTime() {
		return avgTime;
	}
	public void setAvgTime(String avgTime) {
		this.avgTime = avgTime;
	}
	public String getCount() {
		return count;
	}
	public void setCount(String count) {
		this.count = count;
	}
	public String getP50Time() {
		return p50Time;
	}
	public void setP50Time(String p50Time) {
		this.p50Time = p50Time;
	}
	public String getP80Time() {
		return p80Time;
	}
	public void setP80Time(String p80Time) {
		this.p80Time = p80Time;
	}
	public String getP95Time() {
		return p95Time;
	}
	public void setP95Time(String p95Time) {
		this.p95Time = p95Time;
	}
    
    
}
