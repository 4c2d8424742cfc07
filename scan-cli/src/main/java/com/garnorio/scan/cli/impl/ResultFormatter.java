/*
 * Renders a ScanExecResult as a plain-text report framed by dashed separator lines. format writes
 * the header, container and scan sections in that order into one StringBuilder, using the platform
 * line separator. Each section reads getters on the result and relies on the toString of the scan
 * objects. A missing scan container is tolerated: both counts show 0 and the container section
 * shows only its title.
 */
package com.garnorio.scan.cli.impl;

import com.garnorio.core.tool.util.ExitStatus;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanNode;
import com.garnorio.scan.api.ScanProblem;
import com.garnorio.scan.api.ScanView;

import java.util.List;

public class ResultFormatter {

	public String format(final ScanExecResult result) {

		final String newLine = System.lineSeparator();
		final StringBuilder sb = new StringBuilder();

		sb.append("---------------------------------------").append(newLine);
		sb.append("---------------------------------------").append(newLine);

		buildHeader(result, newLine, sb);

		sb.append("---------------------------------------").append(newLine);
		buildContainer(result, newLine, sb);

		sb.append("---------------------------------------").append(newLine);
		buildScan(result, newLine, sb);

		sb.append("---------------------------------------").append(newLine);
		sb.append("---------------------------------------").append(newLine);

		return sb.toString();

	}

	private void buildHeader(final ScanExecResult result, final String newLine,
			final StringBuilder sb) {

		// The result itself must be non-null, because the header dereferences it first.
		sb.append("Data file: ").append(result.getDataFileName()).append(newLine);

		final ExitStatus exitStatus = result.getResult();
		// A non-success status gets " Failure" appended. For example, a status that prints as X is
		// shown as "X Failure".
		sb.append("Result: ")
				.append(ExitStatus.SUCCESS.equals(exitStatus) ? exitStatus : exitStatus + " Failure")
				.append(newLine);
		sb.append("Start time: ").append(result.getScanDate()).append(newLine);
		sb.append("End time: ").append(result.getScanEndDate()).append(newLine);
		sb.append("Scan result ").append(newLine);
		final ScanContainerView sc = result.getScanContainer();
		// A null container and a null list both count as 0.
		sb.append("  -->  Scan node count: ").append(listCount(sc != null ? sc.getScanNodeList() : null)).append(newLine);
		sb.append("  -->  Scan problem count: ").append(listCount(sc != null ? sc.getScanProblemList() : null))
				.append(newLine);

		sb.append("---------------------------------------").append(newLine);
		sb.append("ScanClientSettings: ").append(result.getScanClientSettings()).append(newLine);
	}

	private int listCount(final List<?> list) {
		if (list == null || list.isEmpty()) {
			return 0;
		}
		return list.size();
	}

	private void buildContainer(final ScanExecResult result, final String newLine,
			final StringBuilder sb) {

		sb.append("ScanContainer").append(newLine);

		final ScanContainerView scanContainer = result.getScanContainer();
		// Without a container, this section is just the "ScanContainer" heading.
		if (scanContainer != null) {

			sb.append("ScanContainer-->ScanContainer: ").append(newLine);
			sb.append("  -->  ").append(scanContainer).append(newLine);

			sb.append("ScanContainer-->ScanProblem: ");
			List<ScanProblem> problemList = result.getScanContainer().getScanProblemList();
			// A null list prints " NULL ", while an empty list prints the heading followed by no
			// entries, so the two cases can be told apart.
			if (problemList == null) {
				sb.append(" NULL ").append(newLine);
			} else {
				sb.append(newLine);
				for (final ScanProblem problem : problemList) {
					sb.append("  -->  ").append(problem).append(newLine);
				}
			}

			sb.append("ScanContainer-->ScanNodeList: ");
			List<ScanNode> nodeList = result.getScanContainer().getScanNodeList();
			if (nodeList == null) {
				sb.append(" NULL ").append(newLine);
			} else {
				sb.append(newLine);
				for (final ScanNode node : nodeList) {
					sb.append("  -->  ").append(node).append(newLine);
				}
			}
		}
	}

	private void buildScan(final ScanExecResult result, final String newLine, final StringBuilder sb) {
		final ScanView scan = result.getScanResult();
		// StringBuilder.append(Object) prints "null" when there is no scan view.
		sb.append("Scan result: ").append(scan).append(newLine);
	}
}
