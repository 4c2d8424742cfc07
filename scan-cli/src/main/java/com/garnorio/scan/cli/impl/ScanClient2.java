package com.garnorio.scan.cli.impl;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.UriTemplate;

/**
 * This is a GUI launcher. It loops forever, showing a form, turning its fields into command-line
 * arguments and running the scan, then opening a new form.
 */
public final class ScanClient2 {
	private static final Logger logger = LoggerFactory.getLogger(ScanClient2.class);

	private ScanClient2() {
	}

	public static void main(final String[] args) {
		ScanClientUI userInterface = null;

		Map<String, String> guiOptions = null;

		try {
			logger.info("Attempting to open UI...");

			String baseDir = null;

			// an optional base directory may be given as the last two
			// arguments: --baseDir <dir>
			if (args.length >= 2 && args[args.length - 2].equals("--baseDir")) {
				baseDir = args[args.length - 1];
			}

			// redirect standard output to standard error
			System.setOut(System.err);

			while (true) {
				guiOptions = null;
				userInterface = new ScanClientUI(baseDir);
				userInterface.setVisible(true);

				// poll for the ability to continue
				// on a regular basis
				while (!userInterface.isExitFlagSet()) {
					Thread.sleep(100);

					// if the requisite number of text fields
					// are filled in, we can continue processing
					if (userInterface.areRequiredTextFieldsMet()) {
						guiOptions = userInterface.getFieldContents();

						Thread.sleep(100);
					}
				}

				if (guiOptions != null) {
					final List<String> scanArgs = new ArrayList<>();

					List<String> pathEntries = Collections.emptyList();
					for (final Map.Entry<String, String> guiArg : guiOptions.entrySet()) {
						final String optionName = guiArg.getKey();
						final String optionValue = Strings.nullToEmpty(guiArg.getValue());

						// treat each comma separated path as
						// a distinct path
						if (optionName.equals("path")) {
							pathEntries = Splitter.on(',').trimResults().omitEmptyStrings().splitToList(optionValue);
						} else if (optionName.equals("password")) {
							// The password goes to the callback and is never placed on the
							// argument list.
							ScanClientSettings.PASSWORD_CALLBACK.setPassword(optionValue.toCharArray());
						} else if (optionName.equals("exclude")) {
							final List<String> excludePaths = Splitter.on(',').trimResults().omitEmptyStrings()
									.splitToList(optionValue);

							final List<String> excludeEntries = new ArrayList<>();

							for (final String path : pathEntries) {
								final UriTemplate template = new UriTemplate(path + "/{exclude}");

								for (final String excludePath : excludePaths) {
									if (template.matches(excludePath)) {
										excludeEntries.add(template.match(excludePath).get("exclude"));
									}
								}
							}

							for (final String entry : excludeEntries) {
								scanArgs.add("--" + optionName);
								scanArgs.add("/" + entry + "/");
							}
						} else if (optionName.equals("exclude-from")) {
							final List<String> ignoreFilePaths = Splitter.on(',').trimResults()
									.omitEmptyStrings().splitToList(optionValue);

							for (final String path : ignoreFilePaths) {
								scanArgs.add("--" + optionName);
								scanArgs.add(path);
							}
						} else {
							// only populate the scanner command if we have
							// a value
							if (!optionValue.isEmpty()) {
								scanArgs.add("--" + optionName);
								scanArgs.add(optionValue);
							}
						}
					}

					// now, add the processed paths to the actual scan
					// parameters
					scanArgs.addAll(pathEntries);

					final String[] commandLineArgs = new String[scanArgs.size()];
					scanArgs.toArray(commandLineArgs);

					try {
						ScanClient.scanNoExit(commandLineArgs);

						// repopulate results screen
						userInterface.setExitFlag(false);
						userInterface.enableResetButton();

						// wait until the user closes the results
						while (!userInterface.isExitFlagSet()) {
							Thread.sleep(500);
						}

						userInterface.dispose();
					} catch (final Exception e) {
						logger.error("The scan failed.", e);
					}
				}
			}
		} catch (final Exception e) {
			logger.warn("Failed to open UI.", e);
		}

	}

}
