package com.garnorio.scanframework;

import java.io.IOException;

public class ResourceSizeLimitExceededException extends IOException {

	private final long limit;
	private final long reportedSize;

	public ResourceSizeLimitExceededException(long limit, long reportedSize) {

		// For example, limit 1024 and reported size 2048 give "resource size limit 1024 exceeded
		// (reported size was 2048)".
		super(String.format("resource size limit %d exceeded (reported size was %s)", limit, reportedSize));

		this.limit = limit;
		this.reportedSize = reportedSize;
	}

	/**
	 * Retrieves the imposed limit.
	 * 
	 * @return the imposed limit.
	 */
	public long getLimit() {

		return limit;
	}

	/**
	 * Retrieves the self-contained input stream size.
	 * 
	 * @return the self-contained input stream size
	 */
	public long getReportedSize() {

		return reportedSize;
	}
}
