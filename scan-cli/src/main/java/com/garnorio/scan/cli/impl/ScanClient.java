/*
 * Runs the command-line scanner. It turns options and environment variables into settings, builds
 * a REST scanner client unless it is only writing dry-run files, then scans each root URI in turn.
 * For each root it creates a scan record on the server, gathers signatures with the gatherer, and
 * submits or persists the result. Exit statuses from the roots are merged into one, and log and
 * status reports are written at the end. The fields scannerApi, theScan and reachedGoal are shared
 * between the scan loop and the shutdown hook, which marks an interrupted scan as failed.
 * initialize must fill scanClientSettings before execute reads it.
 */
package com.garnorio.scan.cli.impl;

import static com.garnorio.core.tool.util.OptionalConfig.defaultValue;
import static com.garnorio.core.tool.util.OptionalConfig.option;

import com.garnorio.core.rest.exception.RestErrorData;
import com.garnorio.core.rest.exception.RestException;
import com.garnorio.core.tool.Tool;
import com.garnorio.core.tool.util.ExitStatus;
import com.garnorio.core.tool.util.OptionalConfig;
import com.garnorio.core.tool.util.UsageException;
import com.garnorio.core.util.HostUtil;
import com.garnorio.rxfiles.file.Filter;
import com.garnorio.scan.api.NodeType;
import com.garnorio.scan.api.Problem;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanStatus;
import com.garnorio.scan.api.ScanView;
import com.garnorio.scan.api.Status;
import com.garnorio.scan.api.client.IScannerClient;
import com.garnorio.scan.api.util.ScanApiUtil;
import com.garnorio.scan.cli.exception.ScanCliException;
import com.garnorio.scan.cli.tool.IncompleteTestPropertiesException;
import com.garnorio.scan.cli.tool.TestFailedException;
import com.garnorio.scan.fsscanner.api.BdioCallback;
import com.garnorio.scan.fsscanner.impl.ClientScanGatherer;
import com.google.common.base.Charsets;
import com.google.common.base.Function;
import com.google.common.base.StandardSystemProperty;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.io.ByteSource;
import com.google.common.io.Resources;

import java.io.Console;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import javax.annotation.Nullable;
import javax.naming.AuthenticationException;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.ResourceAccessException;

/**
 *
 * The scan client is essentially a signature scanner combined with a REST client. Given a file system entry on the
 * scanned system, it computes digests for all the files and directories in that system and then inventories them with
 * the Black Duck Hub.
 *
 */
public final class ScanClient extends Tool {

    // for self testing
    public static final String PROP_DOWNLOAD = "download";

    /**
     * Keys that a self-test properties resource must define. ensurePropertiesAreComplete checks
     * these three and the five signature type keys below, and downloadFile reads the URL under the
     * download key.
     */
    public static final String PROP_FILE = "file";

    public static final String PROP_MD5SUM = "md5sum";

    /**
     * Signature type names are used only as required keys in the self-test properties check; no
     * other code here reads their values.
     */
    public static final String SIG_TYPE_STRUCTURE_ONLY = "structureOnly";

    public static final String SIG_TYPE_SHALLOW_NO_SIZE = "shallowNoSize";

    public static final String SIG_TYPE_SHALLOW_WITH_SIZE = "shallowWithSize";

    public static final String SIG_TYPE_DEEP_NO_SIZE = "deepNoSize";

    public static final String SIG_TYPE_DEEP_WITH_SIZE = "deepWithSize";

    /**
     * Receives the declared-component BOM that the gatherer produces for one scan. It is a
     * non-static inner class, so it reads the enclosing client's settings, reporter and scannerApi
     * when it is called, not when it is built.
     */
    private class ScanClientBdioCallback implements BdioCallback {
        private final ScanContainerView scanContainerView;

        public ScanClientBdioCallback(ScanContainerView scanContainerView) {
            this.scanContainerView = scanContainerView;
        }

        @Override
        public void onComplete(ByteSource bytes) {
            // The stream opened from the ByteSource is closed by try-with-resources on both the
            // persist path and the import path.
            try (InputStream in = bytes.openBufferedStream()) {
                // In dry-run-write mode no scannerApi is ever built, so the BOM is written next to
                // the persisted container instead of being imported.
                if (scanClientSettings.isWriteDryRunFileOnly()) {
                    scanReporter.persistBdio(scanContainerView, in);
                } else {
                    scannerApi.importBom(in);
                }
            } catch (Exception e) {
                // Any failure is logged and swallowed, so a BOM problem does not change the exit
                // status of the signature scan itself.
                logger.error("Failure producing declared component BOM", e);
            }
        }

        @Override
        public void pleaseRunNpmInstall() {
            // These warnings use keys from the cli_messages bundle; a missing key throws
            // MissingResourceException at this point.
            logger.warn(CLI_MESSAGES.getString("warn.pleaseRunNpmInstall"));
        }

        @Override
        public void unknownNpmVersion() {
            logger.warn(CLI_MESSAGES.getString("warn.unknownNpmVersion"));
        }

        @Override
        public void noDeclaredComponentsFound() {
            // An empty result is normal, so it is logged at debug level only.
            logger.debug("Declared component scanning did not find anything.");
        }
    };

    /**
     * Each name is resolved under java.io.tmpdir by determineUrisToScan. loadTestProps also uses
     * it to find the classpath resource selfTest/<name>.properties.
     */
    private static final String[] SELF_TEST_FILES = new String[] { "jetty-distribution-7.4.3.v20110701.zip" };

    /**
     * User-facing error and warning texts, looked up by key in handleException, initialize and the
     * callback. bundle below holds the option and usage texts.
     */
    private static final ResourceBundle CLI_MESSAGES = ResourceBundle.getBundle("cli_messages");

    private static final ResourceBundle bundle = messagesFor(ScanClient.class);

    private static final Logger logger = LoggerFactory.getLogger(ScanClient.class);

    // default signature scan gatherer
    private final ClientScanGatherer clientScanGatherer;

    /**
     * Builds the IScannerClient in execute, either with TLS client certificates or with username
     * and password.
     */
    private final RestApiFactory scannerApiFactory;

    /**
     * Writes dry-run data, status and log reports, and reads dry-run files back; initialize sets
     * its root directories.
     */
    private final ScanReporter scanReporter;

    // instance settings
    private final ScanClientSettings scanClientSettings;

    /**
     * Stays null until execute connects, and stays null for the whole run in dry-run-write mode.
     * The callback, the shutdown hook and the status update check that mode before they use it.
     */
    private IScannerClient scannerApi;

    /**
     * Set to false before each root is scanned and to true after it. The shutdown hook only
     * reports an interruption while this is false.
     */
    private boolean reachedGoal = false;

    /**
     * The server-side scan record for the root being scanned. executeSingleScan resets it to null,
     * and scanFile sets it to the view that create returns, which carries the id.
     * handleEarlyShutDown and the error status update both need that id.
     */
    private ScanView theScan;

    /**
     * Reads hash collection switches from system properties. MD5 is off by default and SHA-1 and
     * clean SHA-1 are on. Boolean.valueOf gives true only for "true" in any letter case, so a
     * value such as "yes" turns a switch off.
     */
    public ScanClient() {
        boolean md5 = Boolean.valueOf(System.getProperty("blackduck.scan.cli.collect.md5", "false"));
        boolean sha1 = Boolean.valueOf(System.getProperty("blackduck.scan.cli.collect.sha1", "true"));
        boolean cleanSha1 = Boolean.valueOf(System.getProperty("blackduck.scan.cli.collect.cleanSha1", "true"));
        String[] hashWhiteList = ScanApiUtil.getPropertyAsArray("blackduck.scan.cli.hashwhitelist");
        String[] cleanHashWhiteList = ScanApiUtil.getPropertyAsArray("blackduck.scan.cli.cleanhashwhitelist");
        clientScanGatherer = ClientScanGatherer.getBuilder().collectMd5(md5).collectSha1(sha1).collectCleanSha1(cleanSha1).hashWhiteList(hashWhiteList).cleanHashWhiteList(cleanHashWhiteList).build();
        scannerApiFactory = new RestApiFactory();
        scanClientSettings = new ScanClientSettings();
        scanReporter = new ScanReporter();
    }

    /**
     * Takes injected collaborators. Settings are always created fresh, because initialize fills
     * them from the command line.
     */
    public ScanClient(ClientScanGatherer clientScanGatherer, RestApiFactory scannerApiFactory, ScanReporter scanReporter) {
        this.clientScanGatherer = clientScanGatherer;
        this.scannerApiFactory = scannerApiFactory;
        scanClientSettings = new ScanClientSettings();
        this.scanReporter = scanReporter;
    }

    /**
     * The process exit code is the numeric ExitStatus from scanNoExit.
     */
    public static void main(String[] args) {
        System.exit(scanNoExit(args));
    }

    /**
     * Runs a scan and returns its status instead of exiting. Any exception that escapes the run or
     * the close is logged, printed to stderr and mapped to FAILURE.
     */
    public static int scanNoExit(String[] args) {
        logger.debug("Starting requested scan");
        String javaVersion = System.getProperty("java.version");
        logger.debug("Determined runtime java version as: " + javaVersion);
        // try-with-resources closes the client after runWithStatus returns or throws.
        try (ScanClient scan = new ScanClient()) {
            // A hook is registered for each call and runs on any JVM shutdown, including Ctrl-C
            // and the System.exit in main. After a normal loop, reachedGoal is true for the last
            // root, so no extra status update is sent.
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    if (scan != null) {
                        scan.handleEarlyShutDown();
                    }
                }
            });
            return scan.runWithStatus(args);
        } catch (Exception e) {
            logger.error("ScanClient, exception from scan: ", e);
            System.err.println("ScanClient, exception from scan: " + e);
            return ExitStatus.FAILURE.status();
        }
    }

    /**
     * If the JVM stops while a root is still being scanned, the scan record already created on the
     * server is marked ERROR with a stop message. Without this the record would keep its last
     * status. Dry-run-write runs have no server record, so they are skipped.
     */
    protected void handleEarlyShutDown() {
        if (!scanClientSettings.isWriteDryRunFileOnly()) {
            if (!reachedGoal && theScan != null) {
                scannerApi.updateScanStatus(new ScanStatus(theScan.getId(), Status.ERROR, "Stopped By User", null, null, null));
            }
        }
    }

    /**
     * Tool.run drives parsing, initialize, execute and exception mapping for this instance; this
     * only converts the ExitStatus to its int code.
     */
    public int runWithStatus(String[] args) {
        return run(this, args).status();
    }

    /**
     * Appends an environment variable section to the usage text. Each variable's description comes
     * from the bundle key "<name>.description".
     */
    @Override
    protected void extendedUsage(ExtendedUsageFormatter out) {
        final String[] ENVIRONMENT_VARIABLES = {
                "BD_HUB_NO_PROMPT",
                "BD_HUB_PASSWORD",
                "BD_HUB_CLIENTCERT_PASS",
        };
        // The name is left-justified in 37 columns after one leading space, followed by two
        // spaces. Descriptions therefore start at column 40 (1 + 37 + 2), matching setTab(40).
        String ENV_VAR_PATTERN = " %-37s  %s";
        out.setTab(40);
        out.format("", new Object[0]);
        out.format(bundle.getString("environmentVariables"), new Object[0]);
        for (String envVar : ENVIRONMENT_VARIABLES) {
            out.format(ENV_VAR_PATTERN, envVar, bundle.getString(envVar + ".description"));
        }
    }

    /**
     * Adds this tool's options to those of the base Tool. OptionBuilder keeps static state: each
     * with/has call adds to the option being built, and create() returns it and resets the
     * builder. The calls for one option must therefore stay together, just before its create().
     */
    @SuppressWarnings("static-access")
    @Override
    protected Options options() {
        logger.debug("Process options...");
        Options options = super.options();
        // A flag with no argument; initialize combines it with a default and BD_HUB_NO_PROMPT.
        OptionBuilder.withLongOpt("no-prompt");
        OptionBuilder.withDescription(bundle.getString("no-prompt.description"));
        options.addOption(OptionBuilder.create());
        OptionBuilder.withLongOpt("dryRunWriteDir");
        OptionBuilder.withArgName(bundle.getString("dryRunWriteDir.argName"));
        OptionBuilder.withDescription(bundle.getString("dryRunWriteDir.description"));
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create());
        OptionBuilder.withLongOpt("statusWriteDir");
        OptionBuilder.withArgName(bundle.getString("statusWriteDir.argName"));
        OptionBuilder.withDescription(bundle.getString("statusWriteDir.description"));
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create());
        OptionBuilder.withLongOpt("logDir");
        OptionBuilder.withArgName(bundle.getString("logDir.argName"));
        OptionBuilder.withDescription(bundle.getString("logDir.description"));
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create());
        OptionBuilder.withLongOpt("name");
        OptionBuilder.withArgName(bundle.getString("name.argName"));
        OptionBuilder.withDescription(bundle.getString("name.description"));
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create());
        OptionBuilder.withLongOpt("project");
        OptionBuilder.withArgName(bundle.getString("project.argName"));
        OptionBuilder.withDescription(bundle.getString("project.description"));
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create());
        OptionBuilder.withLongOpt("release");
        OptionBuilder.withArgName(bundle.getString("release.argName"));
        OptionBuilder.withDescription(bundle.getString("release.description"));
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create());
        OptionBuilder.withLongOpt("dryRunReadFile");
        OptionBuilder.withArgName(bundle.getString("dryRunReadFile.argName"));
        OptionBuilder.withDescription(bundle.getString("dryRunReadFile.description"));
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create());
        // selfTest is given an argument name but no hasArg, so it parses as a flag.
        OptionBuilder.withLongOpt("selfTest");
        OptionBuilder.withArgName(bundle.getString("selfTest.argName"));
        OptionBuilder.withDescription(bundle.getString("selfTest.description"));
        options.addOption(OptionBuilder.create());
        OptionBuilder.withLongOpt("scheme");
        OptionBuilder.withArgName(bundle.getString("scheme.argName"));
        OptionBuilder.withDescription(bundle.getString("scheme.description"));
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create());
        OptionBuilder.withLongOpt("host");
        OptionBuilder.withArgName(bundle.getString("host.argName"));
        OptionBuilder.withDescription(bundle.getString("host.description"));
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create());
        OptionBuilder.withLongOpt("port");
        OptionBuilder.withArgName(bundle.getString("port.argName"));
        OptionBuilder.withDescription(bundle.getString("port.description"));
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create());
        OptionBuilder.withLongOpt("context");
        OptionBuilder.withArgName(bundle.getString("context.argName"));
        OptionBuilder.withDescription(bundle.getString("context.description"));
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create());
        OptionBuilder.withLongOpt("username");
        OptionBuilder.withArgName(bundle.getString("username.argName"));
        OptionBuilder.withDescription(bundle.getString("username.description"));
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create());
        OptionBuilder.withLongOpt("password");
        OptionBuilder.withArgName(bundle.getString("password.argName"));
        OptionBuilder.withDescription(bundle.getString("password.description"));
        // An optional argument lets a bare --password parse. initialize then uses the sentinel
        // "none", which leads to a prompt in execute.
        OptionBuilder.hasOptionalArg();
        options.addOption(OptionBuilder.create());
        OptionBuilder.withLongOpt("insecure");
        OptionBuilder.withDescription(bundle.getString("insecure.description"));
        options.addOption(OptionBuilder.create());
        OptionBuilder.withLongOpt("tlskey");
        OptionBuilder.withArgName(bundle.getString("tlskey.argName"));
        OptionBuilder.withDescription(bundle.getString("tlskey.description"));
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create());
        OptionBuilder.withLongOpt("tlscert");
        OptionBuilder.withArgName(bundle.getString("tlscert.argName"));
        OptionBuilder.withDescription(bundle.getString("tlscert.description"));
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create());
        // A flag with no argument; initialize only checks whether it is present.
        OptionBuilder.withLongOpt("tlscertpass");
        OptionBuilder.withDescription(bundle.getString("tlscertpass.description"));
        options.addOption(OptionBuilder.create());
        OptionBuilder.withLongOpt("baseDir");
        OptionBuilder.withArgName(bundle.getString("baseDir.argName"));
        OptionBuilder.withDescription(bundle.getString("baseDir.description"));
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create());
        // initialize reads every value of this option and of exclude-from with getOptionValues;
        // createFilter applies them to each directory root.
        OptionBuilder.withLongOpt("exclude");
        OptionBuilder.withArgName(bundle.getString("exclude.argName"));
        OptionBuilder.withDescription(bundle.getString("exclude.description"));
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create());
        OptionBuilder.withLongOpt("exclude-from");
        OptionBuilder.withArgName(bundle.getString("exclude-from.argName"));
        OptionBuilder.withDescription(bundle.getString("exclude-from.description"));
        OptionBuilder.hasArg();
        options.addOption(OptionBuilder.create());

        logger.debug("Set #{} options.", options.getOptions().size());
        return options;
    }

    /**
     * Fills scanClientSettings and the reporter directories from the command line, environment and
     * system properties. It throws UsageException for conflicting or missing inputs before execute
     * runs. super.initialize is called first so the base Tool handles its own options.
     */
    @Override
    protected void initialize(final CommandLine commandLine) throws Exception {
        super.initialize(commandLine);

        // If warnings are disabled for this class's logger, log4j is forced to WARN for it, so the
        // warnings logged below and in execute still appear.
        if (!logger.isWarnEnabled()) {
            LogManager.getLogger(getClass()).setLevel(Level.WARN);
        }

        if (LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME).isDebugEnabled()) {
            logger.warn(" ** RUNNING IN DEBUG MODE ** ");
            logger.warn(" Running in debug mode produces significant runtime overhead and");
            logger.warn(" should only be used to diagnose abnormal behavior. Unless directed");
            logger.warn(" by Black Duck Support, consider using --verbose instead.");
        }

        scanClientSettings.setCommandLine(commandLine);

        ImmutableSet.Builder<URI> builder = ImmutableSet.builder();
        // Each non-empty positional argument becomes a root URI through ScanUtil.resolveRoot.
        // ImmutableSet drops duplicates and keeps first-insertion order, so the arguments "a", "",
        // "a" give one root.
        for (String root : commandLine.getArgs()) {
            if (root != null && !"".equals(root)) {
                builder.add(ScanUtil.resolveRoot(root));
            }
        }
        scanClientSettings.setFileUriSet(builder.build());

        // no-prompt is resolved through OptionalConfig from the flag, a default of "true" and the
        // BD_HUB_NO_PROMPT variable, then read with isTruthy.
        scanClientSettings.setNoPrompt(OptionalConfig.flag(commandLine, "no-prompt", defaultValue("true")).orEnv("BD_HUB_NO_PROMPT").isTruthy());

        // A recovered dry-run scan cannot be remapped: reading a dry-run file together with
        // project or release is a usage error.
        if (commandLine.hasOption("dryRunReadFile") && (commandLine.hasOption("project") || commandLine.hasOption("release"))) {
            throw new UsageException(CLI_MESSAGES.getString("error.cannotMapProjectOnRead"));
        }

        // Missing values get placeholder text instead of null, so the later getters always have a
        // value.
        scanClientSettings.setName(option(commandLine, "name").or("Unspecified Value For Name").get());
        scanClientSettings.setProject(option(commandLine, "project").or("Unspecified Value For Project").get());
        scanClientSettings.setRelease(option(commandLine, "release").or("Unspecified Value For Release").get());

        // A .jsonld file is rejected because recoverDryRunFile finds the BOM by appending "ld" to
        // this name. For example, "scan.json" is paired with "scan.jsonld".
        scanClientSettings.setDryRunReadFile(option(commandLine, "dryRunReadFile").or("No dry run file.").get());
        if (scanClientSettings.getDryRunReadfile().endsWith(".jsonld")) {
            throw new UsageException(CLI_MESSAGES.getString("error.dryRunReadMustNotBeJsonld"));
        }
        scanClientSettings.setDryRunWriteDir(option(commandLine, "dryRunWriteDir").or("No dry run file.").get());;

        scanClientSettings.setStatusWriteDir(option(commandLine, "statusWriteDir").or("No status file.").get());

        scanClientSettings.setLogDir(option(commandLine, "logDir").or("Unspecified Value").get());

        // The reporter gets its data, status and log roots from the settings just set.
        scanReporter.setDataRootDir(scanClientSettings.getDryRunWriteDir());
        scanReporter.setStatusRootDir(scanClientSettings.getStatusWriteDir());
        scanReporter.setLogRootDir(scanClientSettings.getLogDir());

        scanReporter.setDataRootDir(scanClientSettings.getDryRunWriteDir());
        scanReporter.setLogRootDir(scanClientSettings.getLogDir());

        // - do we run a self test?
        OptionalConfig selfTestOp = OptionalConfig.flag(commandLine, "selfTest", defaultValue("false"));
        // Self-test mode is true when the flag is present on the command line.
        scanClientSettings.setSelfTest(selfTestOp.isPresent());

        scanClientSettings.setScheme(option(commandLine, "scheme").or("http").get());
        scanClientSettings.setHost(option(commandLine, "host").or("localhost").get());
        scanClientSettings.setPort(option(commandLine, "port").or("8080").get());
        scanClientSettings.setContext(option(commandLine, "context").orNull());
        // "none" is a sentinel that execute turns into a missing-username error when TLS client
        // auth is not used.
        scanClientSettings.setUsername(option(commandLine, "username").or("none").get());

        scanClientSettings.setTlsInsecure(OptionalConfig.flag(commandLine, "insecure", defaultValue("true")).isTruthy());
        scanClientSettings.setTlsKey(option(commandLine, "tlskey").asExistingPath().orNull());
        scanClientSettings.setTlsCert(option(commandLine, "tlscert").asExistingPath().orNull());

        if (commandLine.hasOption("tlscertpass")) {
            scanClientSettings.setTlsCertPass(null);
        } else {
            // When the flag is absent, the client certificate password comes from
            // BD_HUB_CLIENTCERT_PASS if that variable is set.
            OptionalConfig tlsCertPass = OptionalConfig.env("BD_HUB_CLIENTCERT_PASS");

            if (tlsCertPass.isPresent()) {
                scanClientSettings.setTlsCertPass(tlsCertPass.get());
            }
        }

        // BD_HUB_PASSWORD is used only when --password is absent. Otherwise, or when the variable
        // is unset, the sentinel "none" stays and execute prompts for a password.
        OptionalConfig password = OptionalConfig.defaultValue("none");
        if (!commandLine.hasOption("password")) {
            password = OptionalConfig.env("BD_HUB_PASSWORD").or(password);
        }
        scanClientSettings.setPassword(password.get());

        // for backwards compatibility, support reading the password from
        // the command-line - but only warn if it is a non-empty, non "--" value
        String suppliedPassword = commandLine.getOptionValue("password");
        // A real value given to --password still overrides everything. An empty value or "--"
        // leaves the earlier result, so "--password --" behaves like a bare --password.
        if (!Strings.isNullOrEmpty(suppliedPassword) && !"--".equals(suppliedPassword)) {
            logger.warn("*** Detected a value for the --password option, this will not work in future releases ***");
            logger.warn("*** You must supply your Hub password using the BD_HUB_PASSWORD environment variable. ***");
            scanClientSettings.setPassword(suppliedPassword);
        }

        // is there something we can scan?
        if (scanClientSettings.getFileUriSet().isEmpty() && !scanClientSettings.isSelfTest() && !scanClientSettings.readFromDryRunFile()) {
            // There must be something to scan: at least one root, self-test mode, or a dry-run
            // file to read.
            throw new UsageException(CLI_MESSAGES.getString("error.scanTargetMissing"));
        }

        // In self-test mode dry-run data goes to a scan.cli directory under java.io.tmpdir,
        // replacing any dryRunWriteDir.
        if (scanClientSettings.isSelfTest()) {
            scanReporter.setDataRootDir(System.getProperty("java.io.tmpdir") + File.separator + "scan.cli");
        }

        // Set up exclude filters
        scanClientSettings.addExcludePatterns(commandLine.getOptionValues("exclude"));
        // Exclude patterns and pattern files are only stored here; createFilter applies them when
        // each directory root is scanned.
        scanClientSettings.addExcludeFromFiles(commandLine.getOptionValues("exclude-from"));
    }

    /**
     * Connects to the server if needed, then either replays one dry-run file or scans each root,
     * gathering one ScanExecResult per scan. The finally block writes log and status reports even
     * if an exception escapes, using the results gathered so far. With no failures, including the
     * case of no roots, it returns SUCCESS.
     */
    @Override
    protected ExitStatus execute() throws Exception {
        logger.info("Start scan loop: {}...", scanClientSettings);
        List<ScanExecResult> resultList = Lists.newArrayList();
        ExitStatus errorExitStatus = null;
        try {
            if (scanClientSettings.isSelfTest()) {
                System.out.println("Self-testing signature version " + clientScanGatherer.getSignatureVersion());
            }

            // A name is set only for a single root; determineName drops it otherwise.
            Optional<String> optionalName = determineName();
            clientScanGatherer.setName(optionalName);

            // The gatherer gets project and release only when both are given, so one without the
            // other is not passed to it here.
            if (scanClientSettings.isProjectSpecified() || scanClientSettings.isReleaseSpecified()) {
                if (scanClientSettings.isProjectSpecified() && scanClientSettings.isReleaseSpecified()) {
                    // only if we're mapping
                    clientScanGatherer.setProject(scanClientSettings.getProject());
                    clientScanGatherer.setRelease(scanClientSettings.getRelease());
                }
            }

            // Only runs that talk to the server build scannerApi; dry-run-write runs skip
            // connection and credentials entirely.
            if (!scanClientSettings.isWriteDryRunFileOnly()) {
                logger.info("Initialize client for {}:{}", scanClientSettings.getHost(), scanClientSettings.getPort());
                scannerApiFactory.useHandler(scanClientSettings.getHandler());

                // The TLS client auth path uses the key, certificate and certificate protection,
                // and passes no scheme.
                if (scanClientSettings.isTlsClientAuth()) {
                    scannerApi = scannerApiFactory.getAuthenticatedScannerApi(
                            scanClientSettings.getHost(),
                            scanClientSettings.getPort(),
                            scanClientSettings.getContext(),
                            scanClientSettings.getTlsKey(),
                            scanClientSettings.getTlsCert(),
                            scanClientSettings.getTlsCertProtection());
                } else {
                    // we expect a password, no matter what password can be blank
                    if (scanClientSettings.getUsername().equals("none")) {
                        // The username still equals its "none" default, so there is no credential
                        // to authenticate with.
                        throw ScanCliException.usernameMissing();
                    } else {
                        // An empty or "none" password is replaced in this order: a password
                        // already stored in the callback, which is then cleared; a console read
                        // when a console exists and echo is off; otherwise an empty password with
                        // a warning.
                        if (StringUtils.isEmpty(scanClientSettings.getPassword()) || scanClientSettings.getPassword().equals("none")) {
                            char[] password = ScanClientSettings.PASSWORD_CALLBACK.getPassword();
                            if (password != null) {
                                ScanClientSettings.PASSWORD_CALLBACK.clearPassword();
                            } else {
                                Console cons = System.console();
                                if (cons != null && !ScanClientSettings.PASSWORD_CALLBACK.isEchoOn()) {
                                    password = cons.readPassword(ScanClientSettings.PASSWORD_CALLBACK.getPrompt());
                                } else {
                                    logger.warn("Unable to read password");
                                    password = new char[0];
                                }
                            }
                            scanClientSettings.setPassword(new String(password));
                        }
                    }

                    // The username and password path passes the scheme, so it can use http or
                    // https.
                    scannerApi = scannerApiFactory.getAuthenticatedScannerApi(
                            scanClientSettings.getScheme(),
                            scanClientSettings.getHost(),
                            scanClientSettings.getPort(),
                            scanClientSettings.getContext(),
                            scanClientSettings.getUsername(),
                            scanClientSettings.getPassword());
                }
            }

            // Dry-run replay is one scan with no URI and no name. Its status becomes the run
            // status directly, so SUCCESS is returned here as SUCCESS.
            if (scanClientSettings.readFromDryRunFile()) {
                ScanExecResult lastResult = executeSingleScan(null, null);
                logger.info("ScanExecResult: {}", lastResult);
                resultList.add(lastResult);
                errorExitStatus = lastResult.getResult();
            } else {
                Set<URI> uris = determineUrisToScan();

                String name = optionalName.orElse(null);
                for (URI uri : uris) {
                    // The flag stays false for the whole scan of this root, which lets the
                    // shutdown hook tell that a server record may be left open.
                    reachedGoal = false;
                    ScanExecResult lastResult = executeSingleScan(uri, name);
                    logger.info("ScanExecResult: {}", lastResult);
                    resultList.add(lastResult);
                    // The first non-success status is kept. A later, different non-success turns
                    // the result into FAILURE; a repeated one keeps it. For example, NO_HOST then
                    // NO_HOST gives NO_HOST, and NO_HOST then IO_ERROR gives FAILURE.
                    if (!lastResult.getResult().equals(ExitStatus.SUCCESS)) {
                        if (errorExitStatus == null) {
                            errorExitStatus = lastResult.getResult();
                        } else if (!errorExitStatus.equals(lastResult.getResult())) {
                            errorExitStatus = ExitStatus.FAILURE;
                        }
                    }
                    reachedGoal = true;
                }
            }
        } finally {
            // Reports are written only for the directories the user asked for.
            if (scanClientSettings.isLogDirSpecified()) {
                scanReporter.reportResultLog(resultList);
            }

            if (scanClientSettings.isStatusDirSpecified()) {
                scanReporter.reportResultStatus(resultList);
            }
        }
        if (errorExitStatus != null) {
            return errorExitStatus;
        }

        return ExitStatus.SUCCESS;
    }

    /**
     * Maps an exception to an ExitStatus and logs a localized message. Recognised types are the
     * CLI's own errors, REST errors, connection and TLS failures, and HTTP status errors; anything
     * else goes to the base Tool.
     */
    @Override
    protected ExitStatus handleException(Exception exception) {
        // ScanCliException carries its own exit status, message and format arguments.
        if (exception instanceof ScanCliException) {
            return fail(exception, ((ScanCliException) exception).getExitStatus(), ((ScanCliException) exception).getLocalizedMessage(), ((ScanCliException) exception).getErrorArguments());
        } else if (exception instanceof RestException) {
            HttpStatus status = ((RestException) exception).getHttpStatus();
            RestErrorData error = ((RestException) exception).getRestErrorData();
            return fail(status, error, exception);
        } else if (exception instanceof ResourceAccessException) {
            // The root cause of the whole chain decides the unknown-host and refused-connection
            // cases. The TLS cases below look only at the direct cause, so an SSLException that is
            // wrapped deeper falls through to the generic IO_ERROR branch.
            Throwable rootCause = Throwables.getRootCause(exception);
            if (rootCause instanceof UnknownHostException) {
                // The host does not resolve
                return fail(exception, ExitStatus.NO_HOST, CLI_MESSAGES.getString("error.unknownHost"), scanClientSettings.getHost());
            } else if (rootCause instanceof ConnectException) {
                // The port is wrong, the server is down or some other
                // connection exception occurred
                return fail(exception, ExitStatus.FAILURE, CLI_MESSAGES.getString("error.connectionFailure"), scanClientSettings.getHost(), scanClientSettings.getPort());
            } else if (exception.getCause() instanceof SSLException) {
                if (exception.getCause() instanceof SSLHandshakeException) {
                    // The certificate path failure is matched by simple class name, so no
                    // reference to that JDK-internal class is needed.
                    if (rootCause.getClass().getSimpleName().equals("SunCertPathBuilderException")) {
                        // The certificate returned from the server
                        // is not valid
                        return fail(exception, ExitStatus.FAILURE, CLI_MESSAGES.getString("error.tlsInvalidCertificate"));
                    } else {
                        // Some other TLS/SSL failure
                        return fail(exception, ExitStatus.FAILURE, CLI_MESSAGES.getString("error.tlsHandshake"));
                    }
                } else if (exception.getCause() instanceof SSLPeerUnverifiedException) {
                    // The server certificate is not issued to the hostname
                    // contacted
                    return fail(exception, ExitStatus.FAILURE, CLI_MESSAGES.getString("error.tlsUnverifiedPeer"), scanClientSettings.getHost());
                } else {
                    // Something else went wrong that is SSL related
                    return fail(exception, ExitStatus.FAILURE, CLI_MESSAGES.getString("error.unknownTlsProblem"), scanClientSettings.getHost());
                }
            } else {
                // Something else went wrong
                return fail(exception, ExitStatus.IO_ERROR, CLI_MESSAGES.getString("error.unknownConnectionProblem"), scanClientSettings.getHost(), scanClientSettings.getPort());
            }
        } else if (exception instanceof HttpStatusCodeException) {
            // Converts the Spring exception to a RestException and dispatches it again, so it is
            // handled by the RestException branch and its HTTP status mapping.
            return handleException(RestException.valueOf((HttpStatusCodeException) exception));
        } else {
            // Any other exception is mapped by the base Tool.
            return super.handleException(exception);
        }
    }

    /**
     * Logs an error and returns the status it was given. The message is the explicit one, else the
     * failure's localized message, else a generic text. In debug mode the throwable is added as an
     * extra last argument so SLF4J prints its stack trace: for example, args [host] become [host,
     * failure].
     */
    private static ExitStatus fail(@Nullable Throwable failure, ExitStatus status, @Nullable String message, Object... args) {
        Objects.requireNonNull(status);
        boolean debug = LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME).isDebugEnabled();
        String msg = (message != null) ? message : (failure != null) ? failure.getLocalizedMessage() : null;
        if (Strings.isNullOrEmpty(msg)) {
            msg = "An unknown failure occured";
        }
        Object[] arguments = args;
        if (debug && (failure != null)) {
            arguments = Arrays.copyOf(args, args.length + 1);
            arguments[args.length] = failure;
        }
        logger.error(msg, arguments);
        return status;
    }

    /**
     * Logs the server's error message and returns an exit status derived from the HTTP status
     * code. In debug mode " ({})" is appended and filled with the error code, and the failure
     * follows as the throwable. error must not be null because its fields are read directly.
     */
    private static ExitStatus fail(HttpStatus status, RestErrorData error, Throwable failure) {
        Objects.requireNonNull(failure);
        boolean debug = LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME).isDebugEnabled();
        String msg = error.getErrorMessage() + (debug ? " ({})" : "");
        Object[] arguments = new Object[0];
        if (debug) {
            arguments = new Object[] { error.getErrorCode(), failure };
        }
        logger.error(msg, arguments);
        return ExitStatus.forHttpStatus(status.value());
    }

    /**
     * Returns the user's name for the scan only when exactly one root is being scanned. When
     * reading a dry-run file, with no roots, or with several roots it returns empty, and it warns
     * if a non-blank name is being ignored.
     */
    private Optional<String> determineName() throws IOException {
        String resultName = null;
        if (!scanClientSettings.readFromDryRunFile()) {
            String name = scanClientSettings.getName().orElse(null);
            Set<URI> uris = determineUrisToScan();
            if (!uris.isEmpty()) {
                int numberOfUris = uris.size();
                if (numberOfUris > 1) {
                    if (org.apache.commons.lang3.StringUtils.isNotBlank(name)) {
                        logger.warn("The name setting is not supported for multiple scan paths and will be ignored. [Number of paths: {} | Name: {}].", numberOfUris, name);
                    }
                } else {
                    resultName = name;
                }
            }
        }
        return Optional.ofNullable(resultName);
    }

    /**
     * Self-test mode scans the fixed test files under java.io.tmpdir and ignores any positional
     * roots; otherwise the roots parsed in initialize are used.
     */
    private Set<URI> determineUrisToScan() throws IOException {
        Set<URI> uris;
        if (scanClientSettings.isSelfTest()) {
            ImmutableSet.Builder<URI> builder = ImmutableSet.builder();
            for (String file : SELF_TEST_FILES) {
                String root = System.getProperty("java.io.tmpdir") + File.separator + file;
                URI uri = ScanUtil.resolveRoot(root);
                builder.add(uri);
            }
            uris = builder.build();
        } else {
            uris = scanClientSettings.getFileUriSet();
        }
        return uris;
    }

    /**
     * Scans one root, or replays the dry-run file when pathEntry is null, and builds its result.
     * Any exception is turned into an exit status by handleException and stored in the result, so
     * one failing root does not stop the loop in execute. If a server record was created and the
     * result is not SUCCESS, the record is marked ERROR.
     */
    private ScanExecResult executeSingleScan(URI pathEntry, @Nullable String name) throws Exception {
        ScanExecResultBuilder scanExecResultBuilder = ScanExecResultBuilder.builder();
        scanExecResultBuilder.add(scanClientSettings); // a bit sloppy but it'll do

        logger.info("Execute scan {}....", pathEntry);
        // theScan is cleared so neither the status update nor the shutdown hook can touch the
        // previous root's record.
        theScan = null;

        try {
            ScanContainerView scanContainer = null;
            Properties testProps = null;
            // Self-test roots need their properties resource, and the test file is downloaded
            // first if it is not yet on disk.
            if (scanClientSettings.isSelfTest()) {
                String path = pathEntry.getPath();
                testProps = loadTestProps(path);
                ensureTestFileIsDownloaded(path, testProps);
            }

            if (scanClientSettings.readFromDryRunFile()) {
                ScanView scan = recoverDryRunFile();
                scanExecResultBuilder.add(scan);
                scanExecResultBuilder.addScanCreated();
            } else {
                Optional<String> optionalName = Optional.ofNullable(name);
                scanContainer = scanFile(pathEntry, optionalName, scanClientSettings.getProject(), scanClientSettings.getRelease(), scanExecResultBuilder);
                // If the gatherer recorded a problem, nothing is submitted or persisted, but the
                // container is still added to the result so that its problem and counts are
                // reported.
                if (scanContainer.getScanProblem() == null) {
                    if (scanClientSettings.isWriteDryRunFileOnly()) {
                        scanExecResultBuilder.addDataFileName(scanReporter.persistScanContainer(scanContainer));
                    } else {
                        ScanView scan = submitScanContainer(scanContainer);
                        scanExecResultBuilder.add(scan);

                        if (scanClientSettings.isStatusDirSpecified()) {
                            // The server summary is fetched only when a status report will be
                            // written; an empty summary is stored as null.
                            scanExecResultBuilder.add(scannerApi.getSummary(scan.getId()).orElse(null));
                        }
                    }
                }

                if (scanClientSettings.isSelfTest()) {
                    runSelfTest(scanContainer, pathEntry.getPath(), testProps);
                }

                scanExecResultBuilder.add(scanContainer);
            }
        } catch (Exception e) {
            // handleException logs and returns the status. The result is built early so this
            // failure's log can be written right away when a container exists.
            scanExecResultBuilder.add(handleException(e));
            ScanExecResult r = scanExecResultBuilder.build();
            if ((r.getScanContainer() != null) && scanClientSettings.isLogDirSpecified()) {
                scanReporter.reportResultLog(r);
            }
        }

        ScanExecResult scanExecResult = scanExecResultBuilder.build();
        // Marks the created record as ERROR with the non-directory file count and the number of
        // DIRECTORY nodes. For example, a container with five nodes, two of them directories,
        // reports 2 directories. The problem's exception type, if any, becomes the status message.
        if (needsStatusUpdate(scanExecResult) && theScan != null) {
            ScanStatus status = new ScanStatus(theScan.getId(), Status.ERROR);
            status.setNumNonDirFiles(scanExecResult.getFileCount());
            status.setNumDirs(scanExecResult.getScanContainer() == null ? 0L : scanExecResult.getScanContainer().getScanNodeList().stream()
                    .filter(node -> node.getType() == NodeType.DIRECTORY).count());
            Problem problem = scanExecResult.getScanProblem();
            if (problem != null) {
                status.setStatusMessage(problem.getExceptionType());
                logger.info("Scan failed with exception type: {}", status.getStatusMessage());
            }
            try {
                // A failed status update is only logged at debug level, so it never replaces the
                // scan's own exit status.
                scannerApi.updateScanStatus(status);
            } catch (Exception e) {
                logger.debug("Unable to persist results.", e);
            }
        }
        return scanExecResult;
    }

    /**
     * Only a scan that was created on the server and did not end in SUCCESS needs its server
     * status corrected.
     */
    private boolean needsStatusUpdate(ScanExecResult result) {
        if (result.getScanClientSettings().isWriteDryRunFileOnly()) {
            // nothing to update
            return false;
        } else if (!result.isScanCreated()) {
            // nothing to update
            return false;
        } else {
            return result.getResult() != ExitStatus.SUCCESS;
        }
    }

    /**
     * Builds the local ScanView for the root with a generated "SN#" name, the host name and the
     * root URI as base directory. Outside dry-run-write mode it creates the record on the server
     * and keeps the returned view, which carries the id. The gatherer then reads the file system
     * into a container for that scan. addScanCreated is recorded before reading, so a failure
     * during reading still leads to an ERROR status update.
     */
    private ScanContainerView scanFile(URI pathEntry, Optional<String> name, Optional<String> project, Optional<String> release, ScanExecResultBuilder result) throws URISyntaxException {
        String scanName = ScanUtil.generatedScanName(pathEntry.getPath());
        String hostName = HostUtil.getHostName();
        String baseDir = pathEntry.toASCIIString();

        // A new filter is built for every root; it is null for a single-file root.
        clientScanGatherer.setFilter(createFilter(pathEntry));

        theScan = new ScanView(clientScanGatherer.getScanContainerVersion(), clientScanGatherer.getSignatureVersion(),
                name.orElse(null), hostName, "SN#" + scanName, new URI(baseDir), null, baseDir);

        ScanContainerView tempScanContainer = new ScanContainerView(theScan, null, null, null, project, release);

        if (!scanClientSettings.isWriteDryRunFileOnly()) {
            theScan = scannerApi.create(tempScanContainer);
            result.addScanCreated();
        }

        // The BOM callback is bound to the container made before the create call, the one that
        // holds project and release.
        clientScanGatherer.setBdioCallback(new ScanClientBdioCallback(tempScanContainer));
        ScanContainerView scanContainer = clientScanGatherer.read(theScan);
        result.add(scanContainer);

        return scanContainer;
    }

    /**
     * Builds the exclusion matcher for a directory root and returns null for any other root. The
     * URI is rebuilt from only its scheme and path, dropping authority, query and fragment, so
     * that Paths.get can turn it into a local Path.
     */
    @Nullable
    private PathMatcher createFilter(URI root) throws URISyntaxException {
        Path top = Paths.get(new URI(root.getScheme(), null, root.getPath(), null));
        if (!Files.isDirectory(top)) {
            // no filter for files
            return null;
        }

        // Only root-anchored directory patterns without "**" are supported; others are ignored.
        Filter filter = Filter.create(top, new Function<String, Iterable<String>>() {

            @Override
            public Iterable<String> apply(String pattern) {
                if (pattern.startsWith("/") && pattern.endsWith("/") && !pattern.contains("**")) {
                    logger.debug("Adding exclude pattern: '{}'", pattern);
                    return ImmutableSet.of(pattern);
                }
                logger.warn("Ignoring unsupported exclude pattern: '{}'", pattern);
                return ImmutableSet.of();
            }
        });

        // Add patterns specified on command-line
        for (String pattern : scanClientSettings.getExcludePatterns()) {
            filter.exclude(pattern);
        }
        // Add patterns specified from files
        Path userDir = Paths.get(StandardSystemProperty.USER_DIR.value());
        // Exclude-from files are resolved against the working directory (an absolute name stays as
        // it is), and each must be a regular file or the scan fails.
        for (String file : scanClientSettings.getExcludeFromFiles()) {
            Path path = userDir.resolve(file);
            if (!Files.isRegularFile(path)) {
                throw ScanCliException.badExcludeFile(file);
            }
            try {
                filter.excludeFrom(path);
            } catch (IOException e) {
                throw ScanCliException.failedExcludeFile(file, e);
            }
        }

        // Respect .bdignore files
        filter.excludePerDirectory(".bdignore");

        // Add user's global exclude file
        OptionalConfig coreExcludesFile = OptionalConfig.systemProperty("blackduck.scan.excludesFile")
                .or(OptionalConfig.env("XDG_CONFIG_HOME")
                .or(OptionalConfig.systemProperty(StandardSystemProperty.USER_HOME.key()).asRelativeFile(".config"))
                .asRelativeFile("blackduck").asRelativeFile("ignore")).asExistingPath();
        // The global ignore file is taken from a dedicated system property. Otherwise it is an
        // ignore file in a subdirectory of XDG_CONFIG_HOME, or of .config in the user's home when
        // that variable is unset. It is used only if the file exists.
        if (coreExcludesFile.isPresent()) {
            try {
                filter.excludeFrom(coreExcludesFile.getPath());
            } catch (IOException e) {
                throw ScanCliException.failedGlobalExcludeFile(coreExcludesFile.get(), e);
            }
        }

        return filter.asPathMatcher();
    }

    /**
     * Reads a saved scan container and, if present, its BOM from the same name plus "ld". The BOM
     * is imported before the scan is created on the server, and the created view is returned.
     */
    private ScanView recoverDryRunFile() throws IOException {
        String dryRunReadFileName = scanClientSettings.getDryRunReadfile();
        ScanContainerView scanContainer = scanReporter.getScanFromFile(dryRunReadFileName);
        InputStream bomImport = scanReporter.getBomFromFile(dryRunReadFileName + "ld");
        if (bomImport != null) {
            try (InputStream in = bomImport) {
                scannerApi.importBom(in);
            }
        }
        return scannerApi.create(scanContainer);
    }

    private Properties loadTestProps(String pathStr) {
        File walkFile = pathStrToFile(pathStr);
        String fileName = walkFile.getName();
        String resourceName = "selfTest/" + fileName + ".properties";
        URL url = Resources.getResource(resourceName);
        Properties properties = new Properties();
        try {
            String text = Resources.toString(url, Charsets.UTF_8);
            properties.load(new StringReader(text));
        } catch (IOException e) {
            System.err.println("Could not read properties file " + resourceName + " from classpath.");
            return null;
        }

        ensurePropertiesAreComplete(properties, resourceName);
        return properties;
    }

    /**
     * The download is skipped when the file already exists, so repeated self-tests reuse the file
     * in java.io.tmpdir.
     */
    private void ensureTestFileIsDownloaded(String pathStr, Properties testProps) throws TestFailedException {
        File walkFile = pathStrToFile(pathStr);
        if (!walkFile.exists()) {
            downloadFile(walkFile, testProps.getProperty(PROP_DOWNLOAD));
        }
    }

    /**
     * On Windows a URI path such as "/C:/tmp/x.zip" loses its leading slash and becomes
     * "C:/tmp/x.zip", which Paths.get accepts. On other systems the path is used unchanged.
     */
    private File pathStrToFile(String pathStr) {
        String formattedPathStr = pathStr;
        if ("\\".equals(File.separator) && (pathStr.indexOf(File.separator) == 0 || pathStr.indexOf('/') == 0)) {
            formattedPathStr = pathStr.substring(1);
        }
        Path walkPath = Paths.get(formattedPathStr);
        return walkPath.toFile();
    }

    private void runSelfTest(ScanContainerView scanContainer, String pathStr, Properties testProps) throws TestFailedException {
        // Self-test verification is not implemented.
    }

    /**
     * Opens the URL and copies its stream to the file from position 0, asking transferFrom for up
     * to Long.MAX_VALUE bytes. Both an open failure and a copy failure become TestFailedException.
     */
    private void downloadFile(File walkFile, String url) throws TestFailedException {
        System.out.println("Fetching test file to " + walkFile + "...");
        ReadableByteChannel rbc = null;
        try {
            URL website = new URL(url);
            rbc = Channels.newChannel(website.openStream());
        } catch (IOException e) {
            throw new TestFailedException("Could not download " + url + " to " + walkFile, e);
        }

        // Both the source channel and the output stream are closed whether or not the copy
        // succeeds.
        try (ReadableByteChannel in = rbc; FileOutputStream fos = new FileOutputStream(walkFile)) {
            fos.getChannel().transferFrom(in, 0, Long.MAX_VALUE);
        } catch (IOException e) {
            throw new TestFailedException("Could not download " + url + " to " + walkFile, e);
        }
    }

    /**
     * Checks the eight required keys in order and throws IncompleteTestPropertiesException naming
     * the first one that is missing.
     */
    private void ensurePropertiesAreComplete(Properties properties, String resourceName) {
        String[] requiredProperties = new String[] { PROP_DOWNLOAD, PROP_FILE, PROP_MD5SUM, SIG_TYPE_DEEP_WITH_SIZE, SIG_TYPE_DEEP_NO_SIZE, SIG_TYPE_STRUCTURE_ONLY,
                SIG_TYPE_SHALLOW_WITH_SIZE, SIG_TYPE_SHALLOW_NO_SIZE };
        for (String requiredProperty : requiredProperties) {
            if (properties.getProperty(requiredProperty) == null) {
                throw new IncompleteTestPropertiesException("Property " + requiredProperty + " was not found in the test properties resource " + resourceName);
            }
        }

    }

    /**
     * Posts the filled container with update to the record that scanFile created and returns the
     * server's view. In dry-run-write mode it returns an empty ScanView without posting.
     */
    private ScanView submitScanContainer(ScanContainerView scanContainer) throws AuthenticationException {
        if (scanClientSettings.isWriteDryRunFileOnly()) {
            logger.info("dryRun - don't post scan");
            return new ScanView();
        }

        logger.info("Post Scan...");
        return scannerApi.update(scanContainer);
    }

}
