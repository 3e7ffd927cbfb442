/*
 * Common base of jobs that fire on position, such as DistanceJob and ZoneJob.
 */
package com.valtevo.trax.job;

public abstract class
SpatialJob extends Job
{
	public SpatialJob()
	{
		
	}
}
