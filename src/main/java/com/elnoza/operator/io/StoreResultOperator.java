/*
 * Stores the operator's input in the repository under a results folder tied to the running
 * process, then returns the same object. write first requires the process to be saved in the
 * repository inside a "/processes/" folder. It then picks the target folder: from a
 * tracked-version annotation operator when the process carries one, otherwise by swapping that
 * folder for "/results/" and optionally adding a timestamped subfolder. The result_name parameter
 * is appended last, and the store runs through a synchronization service with progress forwarded
 * to this operator.
 */
package com.elnoza.operator.io;

import com.elnoza.operator.annotation.ProcessAnnotation;
import com.elnoza.operator.annotation.TrackVersionProcessAnnotation;
import com.elnoza.parameters.conditions.VersionedProcessCondition;
import com.elnoza.repository.RepositoryAccessSynchronizationService;
import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorDescription;
import com.rapidminer.operator.OperatorException;
import com.rapidminer.operator.ProcessStoppedException;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.io.AbstractWriter;
import com.rapidminer.parameter.ParameterType;
import com.rapidminer.parameter.ParameterTypeBoolean;
import com.rapidminer.parameter.ParameterTypeString;
import com.rapidminer.parameter.conditions.BooleanParameterCondition;
import com.rapidminer.repository.RepositoryException;
import com.rapidminer.repository.RepositoryLocation;
import com.rapidminer.tools.ProgressListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * An operator to store results in the {@link com.rapidminer.repository.Repository}. Will store in a
 * directory representing the process tree with optional subfolder for versioning.
 */
public class StoreResultOperator extends AbstractWriter<IOObject> {

	public static final String RESULT_PATH = "result_path";

	public static final String PARAMETER_RESULT_NAME = "result_name";

	public static final String PARAMETER_ENABLE_VERSIONING = "enable_versioning";

	public static final String PARAMETER_COMMENT = "comment";

	public StoreResultOperator(OperatorDescription description) {
		super(description, IOObject.class);
	}

	@Override
	public IOObject write(IOObject ioObject) throws OperatorException {
		RepositoryLocation repLoc = getProcess().getRepositoryLocation();
		if (repLoc == null) {
			// The target folder comes from where the process is saved, so a process with no
			// repository location is rejected.
			throw new UserError(this, 317, getParameterAsString(PARAMETER_RESULT_NAME));
		}
		// check that the process is stored in a project layout
		if (!repLoc.getPath().contains("/processes/")) {
			throw new UserError(this, "toolkit.process_not_in_project_layout");
		}
		String result_path = "";
		// When a tracked-version annotation is present, the annotation operator's result_path
		// value is used, and enable_versioning and comment are not read.
		if (ProcessAnnotation.isProcessesAnnotated(getProcess(), new TrackVersionProcessAnnotation())) {
			// get path from VersioningAnnotation
			Operator versioning = ProcessAnnotation.getAnnotationOperator(getProcess(), new TrackVersionProcessAnnotation());
			Object pathObj = versioning.getValue(RESULT_PATH).getValue();
			if (pathObj == null) {
				throw new OperatorException("Versioning didn't deliver output path.");
			}
			result_path = pathObj.toString();
		} else {
			// derive path from repository location
			// since the results folder is only allowed in the root layer of each project, we can safely replace the expected "/processes/"
			// but only replace first occurrence, incase the process folder has also the name "processes"
			result_path = repLoc.getPath().replaceFirst("/processes/", "/results/");
			if (getParameterAsBoolean(PARAMETER_ENABLE_VERSIONING)) {
				// get process start from the macros
				String dateString = getProcess().getMacroHandler().getMacro("process_start");
				// parse the date
				Date date;
				// This pattern matches the process_start macro, which uses underscores, an AM/PM
				// marker and a 12-hour clock; a value it can't parse falls back to the current
				// time.
				SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd-a_hh_mm_ss");
				try {
					date = df.parse(dateString);
				} catch (ParseException e) {
					date = new Date();
				}
				// The subfolder name uses a 24-hour clock with year first, so names sort by time;
				// a set comment is trimmed and appended after " - ".
				SimpleDateFormat reformat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
				result_path += "/" + reformat.format(date);
				if (isParameterSet(PARAMETER_COMMENT)) {
					result_path += " - " + getParameterAsString(PARAMETER_COMMENT).trim();
				}
			}
		}
		try {
			RepositoryLocation finalLoc = RepositoryLocation.getRepositoryLocation(result_path + "/" + getParameterAsString(PARAMETER_RESULT_NAME), this);
			// Total and completed counts are forwarded to this operator's progress; messages and
			// the completion call are ignored.
			RepositoryAccessSynchronizationService.store(ioObject, finalLoc, this, new ProgressListener() {

				@Override
				public void setTotal(int total) {
					getProgress().setTotal(total);
				}

				@Override
				public void setMessage(String message) {
					// do nothing
				}

				@Override
				public void setCompleted(int completed) {
					try {
						// ProcessStoppedException is swallowed because ProgressListener methods
						// declare no checked exceptions.
						getProgress().setCompleted(completed);
					} catch (ProcessStoppedException e) {
						// do nothing
					}
				}

				@Override
				public void complete() {
					// do nothing
				}
			});
		} catch (RepositoryException e) {
			throw new UserError(this, e, 315, getParameterAsString(PARAMETER_RESULT_NAME), e.getMessage());
		}
		// The input is returned unchanged.
		return ioObject;
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		types.add(new ParameterTypeString(PARAMETER_RESULT_NAME, "The name of the entry. It will be saved in the results directory of this project.", false));
		ParameterType versioning = new ParameterTypeBoolean(PARAMETER_ENABLE_VERSIONING, "If checked the result will be stored in a subfolder with a timestamp "
				+ "defined by the process start time.", false);
		// Both versioning parameters depend on VersionedProcessCondition, and comment also needs
		// enable_versioning set to true.
		versioning.registerDependencyCondition(new VersionedProcessCondition(this, false));
		types.add(versioning);
		ParameterType comment = new ParameterTypeString(PARAMETER_COMMENT, "A comment appended to the directory of the version subfolder. "
				+ "Can be used to indicate what was changed.", true);
		comment.registerDependencyCondition(new VersionedProcessCondition(this, false));
		comment.registerDependencyCondition(new BooleanParameterCondition(this, PARAMETER_ENABLE_VERSIONING, false, true));
		types.add(comment);

		// set non expert
		for (ParameterType pt : types) {
			pt.setExpert(false);
		}

		return types;
	}

}
