/*
 * Holds per-scan state for the scanning pipeline: the scan view, a callback that receives finished
 * BDIO bytes, optional scan and project names, a single BDIO linked-data context and an error
 * handler that collects non-fatal problems. Writers come from newWriter, the leading document and
 * project nodes from bdioMetadata, and the Func1 and Action1 adapters turn a node list, a failure
 * or the final bytes into results or callback calls. Both result builders read the problems the
 * handler has gathered so far.
 */
package com.garnorio.scan.fsscanner.util;

import com.garnorio.bdio.ImmutableNode;
import com.garnorio.bdio.Node;
import com.garnorio.bdio.io.BdioWriter;
import com.garnorio.bdio.io.LinkedDataContext;
import com.garnorio.bdio.model.BillOfMaterials;
import com.garnorio.bdio.model.CreationInfo;
import com.garnorio.bdio.model.Project;
import com.garnorio.scan.api.Problem;
import com.garnorio.scan.api.ScanContainerView;
import com.garnorio.scan.api.ScanNode;
import com.garnorio.scan.api.ScanProblem;
import com.garnorio.scan.api.ScanView;
import com.garnorio.scan.fsscanner.api.BdioCallback;
import com.garnorio.scan.fsscanner.api.NoDeclaredComponentsException;
import com.garnorio.scanframework.ErrorHandler;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteSource;
import com.google.common.reflect.AbstractInvocationHandler;
import com.google.common.reflect.Reflection;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;

public class ScanContext {

	/**
	 * An inner class so that call can reach the outer bdioCallback; the private constructor means
	 * each context has only its own handler.
	 */
	public final class ScanProblemErrorHandler extends ErrorHandler implements Action1<Throwable> {
		private final Logger logger = LoggerFactory.getLogger(getClass());
		/**
		 * All three handler methods append here in arrival order, and get hands out this same
		 * list.
		 */
		private final List<ScanProblem> scanProblemList = new LinkedList<>();

		private ScanProblemErrorHandler() {
		}

		@Override
		public void doResourceError(Throwable failure) {
			Problem problem = ProblemUtil.createProblem(failure);
			scanProblemList.add(new ScanProblem(problem));
			logger.info("visit failure, problem {}", problem);
		}

		@Override
		public void doAssetAttributeError(Throwable failure) {
			Problem problem = ProblemUtil.createProblem(failure);
			scanProblemList.add(new ScanProblem(problem));
			logger.info("visit failure, problem {}", problem);
		}

		@Override
		public void call(Throwable failure) {
			// Finding no declared components is not recorded as a problem; it only notifies the
			// callback.
			if (failure instanceof NoDeclaredComponentsException) {
				bdioCallback.noDeclaredComponentsFound();
			} else {
				Problem problem = ProblemUtil.createProblem(failure);
				scanProblemList.add(new ScanProblem(problem));
				logger.info("bom generation failure, problem {}", problem);
			}
		}

		private List<ScanProblem> get() {
			return scanProblemList;
		}
	}

	/**
	 * A proxy whose every method does nothing and returns null, used when no callback is supplied.
	 */
	private static final BdioCallback DEFAULT_BDIO_CALLBACK = Reflection.newProxy(BdioCallback.class,
			new AbstractInvocationHandler() {
				@Override
				protected Object handleInvocation(Object proxy, Method method, Object[] args) throws Throwable {
					return null;
				}
			});

	private static final Optional<String> ABSENT = Optional.empty();

	private final ScanProblemErrorHandler errorHandler = new ScanProblemErrorHandler();

	private final LinkedDataContext bdioContext = new LinkedDataContext();
	private final ScanView scan;
	private final BdioCallback bdioCallback;
	@Nullable
	private final Optional<String> scanName;
	@Nullable
	private final Optional<String> projectName;
	@Nullable
	private final Optional<String> projectVersion;

	public ScanContext(ScanView scan, Optional<BdioCallback> bdioCallback) {
		this(scan, bdioCallback, ABSENT, ABSENT, ABSENT);
	}

	/**
	 * Every Optional must be non-null (pass an empty one for absence); an empty callback is
	 * replaced by the no-op proxy.
	 */
	public ScanContext(ScanView scan, Optional<BdioCallback> bdioCallback, Optional<String> scanName,
			Optional<String> projectName, Optional<String> projectVersion) {
		this.scan = Preconditions.checkNotNull(scan);
		this.bdioCallback = bdioCallback.orElse(DEFAULT_BDIO_CALLBACK);
		this.scanName = Preconditions.checkNotNull(scanName);
		this.projectName = Preconditions.checkNotNull(projectName);
		this.projectVersion = Preconditions.checkNotNull(projectVersion);
	}

	public BdioCallback bdioCallback() {
		return bdioCallback;
	}

	public ScanProblemErrorHandler errorHandler() {
		return errorHandler;
	}

	public ScanContainerView scanSuccess(List<ScanNode> scanNodeList) {
		// A null top-level problem marks the scan as successful; per-resource problems still
		// travel in the list.
		ScanProblem scanProblem = null;
		List<ScanProblem> scanProblemList = errorHandler.get();
		return new ScanContainerView(scan, scanProblem, scanProblemList, scanNodeList, ABSENT, ABSENT);
	}

	public ScanContainerView scanFailure(Throwable failure) {
		// The failure becomes the top-level problem and the node list is empty.
		ScanProblem scanProblem = new ScanProblem(ProblemUtil.createProblem(failure));
		List<ScanProblem> scanProblemList = errorHandler.get();
		return new ScanContainerView(scan, scanProblem, scanProblemList, new ArrayList<ScanNode>(), ABSENT,
				ABSENT);
	}

	public ScanContainerView scanResult(ScanContainerView result, long durationMillis) {
		// Adds the duration and the project name and version to an existing result.
		return new ScanContainerView(result, durationMillis, projectName, projectVersion);
	}

	public void bdioSuccess(ByteSource bytes) {
		bdioCallback.onComplete(bytes);
	}

	public BdioWriter newWriter(OutputStream out) throws IOException {
		// Every writer shares the one linked-data context, so all BDIO output of a scan uses the
		// same spec version.
		return new BdioWriter(bdioContext, out);
	}

	public Observable<Node> bdioMetadata() {
		String billOfMaterialsId;
		String projectId;
		try {
			billOfMaterialsId = new URI("file", scan.getHostName(), scan.getBaseDir(), "SPDXRef-DOCUMENT").toString();
			projectId = new URI("file", scan.getHostName(), scan.getBaseDir(), "declared-components").toString();
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Invalid host name or base directory", e);
		}

		BillOfMaterials billOfMaterials = new BillOfMaterials();
		billOfMaterials.setId(billOfMaterialsId);
		// With scan name "nightly" the name becomes "nightly declared components"; without one it
		// is the base directory.
		billOfMaterials.setName(scanName.isPresent() ? scanName.get() + " declared components" : scan.getBaseDir());
		billOfMaterials.setSpecVersion(bdioContext.getSpecVersion());
		billOfMaterials.setCreationInfo(CreationInfo.currentTool());

		Project project = new Project();
		project.setId(projectId);
		project.setName(projectName.orElse(null));
		project.setVersion(projectVersion.orElse(null));

		// Emits exactly two nodes, the bill of materials first and the project second, each as an
		// immutable copy.
		return Observable.just(ImmutableNode.copyOf(billOfMaterials), ImmutableNode.copyOf(project));
	}

	/**
	 * Lets scanSuccess be used where Rx expects a function, for example in map.
	 */
	public Func1<List<ScanNode>, ScanContainerView> scanSuccessFunction() {
		return new Func1<List<ScanNode>, ScanContainerView>() {
			@Override
			public ScanContainerView call(List<ScanNode> scanNodeList) {
				return scanSuccess(scanNodeList);
			}
		};
	}

	/**
	 * Lets scanFailure be used where Rx expects a function from an error, for example in
	 * onErrorReturn.
	 */
	public Func1<Throwable, ScanContainerView> scanFailureFunction() {
		return new Func1<Throwable, ScanContainerView>() {
			@Override
			public ScanContainerView call(Throwable failure) {
				return scanFailure(failure);
			}
		};
	}

	/**
	 * Lets bdioSuccess be used as an Rx action, for example in subscribe, so the finished bytes
	 * reach the callback.
	 */
	public Action1<ByteSource> bdioSuccessAction() {
		return new Action1<ByteSource>() {
			@Override
			public void call(ByteSource bytes) {
				bdioSuccess(bytes);
			}
		};
	}
}
