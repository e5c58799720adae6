package com.elnoza.process.ports;

import com.rapidminer.operator.IOObject;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.UserError;
import com.rapidminer.operator.ports.IncompatibleMDClassException;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.InputPorts;
import com.rapidminer.operator.ports.OutputPort;
import com.rapidminer.operator.ports.OutputPorts;
import com.rapidminer.operator.ports.Port;
import com.rapidminer.operator.ports.PortExtender;
import com.rapidminer.operator.ports.Ports;
import com.rapidminer.operator.ports.metadata.MDTransformationRule;
import com.rapidminer.operator.ports.metadata.MetaData;
import com.rapidminer.operator.ports.metadata.SimplePrecondition;
import com.rapidminer.tools.Observable;
import com.rapidminer.tools.Observer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.function.Function;

/**
 * A port extender which manages rows of ports: each row consists of one {@link InputPort} and one
 * {@link OutputPort} in each of the given output port groups.
 */
public class OneToManyExtender implements PortExtender {

	/**
	 * A row of ports: one input port and the output ports its data is delivered to.
	 */
	public static class PortRow {

		/**
		 * the input port
		 */
		protected InputPort oneInputPort;

		/**
		 * the outputPorts
		 */
		protected ArrayList<OutputPort> manyOutputPorts;

		/**
		 * Creates a new row of the given input port and output ports.
		 */
		public PortRow(InputPort singlePort, ArrayList<OutputPort> multiPorts) {
			// The list is stored as given, not copied.
			this.oneInputPort = singlePort;
			this.manyOutputPorts = multiPorts;
		}

		/**
		 * Checks if all related ports are disconnected. Returns true if neither the input port nor
		 * any output port is connected or locked and false otherwise.
		 */
		public boolean isDisconnected() {
			// A locked port counts as in use, just like a connected one.
			if (this.oneInputPort.isConnected() || this.oneInputPort.isLocked()) {
				return false;
			}
			// if any of the outPorts is connected return false
			for (Port port : this.manyOutputPorts) {
				if (port.isConnected() || port.isLocked()) {
					return false;
				}
			}
			return true;
		}

		public InputPort getInputPort() {
			return this.oneInputPort;
		}

		public List<OutputPort> getOutputPorts() {
			return this.manyOutputPorts;
		}
	}

	private final String name;

	private final Ports<InputPort> oneInputPorts;

	/**
	 * One entry per output group. Each row holds exactly one output port per group, in this order.
	 */
	private final ArrayList<Ports<OutputPort>> manyOutputPorts;
	/**
	 * We need a way to construct the inputPorts meta data
	 */
	private final MetaData preconditionMetaData;

	/**
	 * Minimal number of ports. Default is 0.
	 */
	@SuppressWarnings("WeakerAccess")
	protected int minNumberOfPorts = 0;

	/**
	 * Maximal number of port rows. Default is -1 for unlimited number of port rows.
	 */
	@SuppressWarnings("WeakerAccess")
	protected int maxNumberOfPorts = -1;

	/**
	 * required Number of connected ports
	 */
	@SuppressWarnings("WeakerAccess")
	protected int requiredNumberOfConnectedPorts;

	/**
	 * Default 1, number of free ports.
	 */
	@SuppressWarnings("WeakerAccess")
	protected int numberOfFreePorts = 1;

	/**
	 * A List of port rows.
	 */
	protected final List<PortRow> managedRows = new LinkedList<>();

	/**
	 * an indicator if we are in the process of changing the ports
	 */
	private boolean isChanging = false;

	/**
	 * This observer listens to the ports and update them if necessary.
	 */
	private final Observer<Port> portObserver = new Observer<Port>() {

		// Any port change can free or occupy a row, so the rows are recomputed.
		@Override
		public void update(Observable<Port> observable, Port arg) {
			OneToManyExtender.this.updatePorts();
		}

	};

	/**
	 * This observer listens to the operator and updates the ports if necessary.
	 */
	private final Observer<Operator> operatorObserver = new Observer<Operator>() {

		@Override
		public void update(Observable<Operator> observable, Operator arg) {
			OneToManyExtender.this.updatePorts();
		}
	};

	/**
	 * Creates a new dynamic one to many port extender with the given parameters.
	 * 
	 * @param name
	 *            the prefix of the name of the new input port
	 * @param inputPorts
	 *            the port group to which the new input ports should be added
	 * @param multiOutputPorts
	 *            the port group to which the new output ports should be added
	 */
	public OneToManyExtender(String name, InputPorts inputPorts, OutputPorts[] multiOutputPorts) {
		this(name, inputPorts, multiOutputPorts, null);
	}

	/**
	 * Creates a new dynamic one to many port extender with the given parameters.
	 * 
	 * @param name
	 *            the prefix of the name of the new input port
	 * @param inputPorts
	 *            the port group to which the new input ports should be added
	 * @param multiOutputPorts
	 *            the port group to which the new output ports should be added
	 * @param preconditionMetaData
	 *            the meta data precondition which should be checked for new ports
	 */
	public OneToManyExtender(String name, InputPorts inputPorts, OutputPorts[] multiOutputPorts, MetaData preconditionMetaData) {
		this(name, inputPorts, multiOutputPorts, preconditionMetaData, 0);
	}

	/**
	 * Creates a new dynamic one to many port extender with the given parameters.
	 * 
	 * @param name
	 *            the prefix of the name of the new input port
	 * @param inputPorts
	 *            the port group to which the new input ports should be added
	 * @param multiOutputPorts
	 *            the port group to which the new output ports should be added
	 * @param preconditionMetaData
	 *            the meta data precondition which should be checked for new ports
	 * @param requiredNumberOfConnectedPorts
	 *            required number of connected ports
	 */
	public OneToManyExtender(String name, InputPorts inputPorts, OutputPorts[] multiOutputPorts, MetaData preconditionMetaData, int requiredNumberOfConnectedPorts) {
		this.name = name;
		this.oneInputPorts = inputPorts;
		this.preconditionMetaData = preconditionMetaData;
		this.requiredNumberOfConnectedPorts = requiredNumberOfConnectedPorts;
		// Copied into a list, so later changes to the caller's array do not affect the groups.
		this.manyOutputPorts = new ArrayList<>(Arrays.asList(multiOutputPorts));
		// Registers on the input group and on every output group.
		inputPorts.registerPortExtender(this);
		for (Ports<OutputPort> ports : multiOutputPorts) {
			ports.registerPortExtender(this);
		}
	}

	/**
	 * Returns list of entries that can be casted to desiredClass. Entries that can not be casted are
	 * left out.
	 * 
	 * @throws UserError
	 */
	public <T extends IOObject> List<T> getData(Class<T> desiredClass) throws UserError {

		// Rows without data of the desired class are skipped, so list positions need not match row
		// positions.
		List<T> results = new LinkedList<>();

		for (PortRow row : managedRows) {
			T data = row.getInputPort().getDataOrNull(desiredClass);
			if (data != null) {
				results.add(data);
			}
		}
		return results;
	}

	/**
	 * Return list of entries that can be casted to desiredClass. Null is added to the list for all
	 * entries that can not be casted
	 * 
	 * @throws UserError
	 */
	public <T extends IOObject> List<T> getDataOrNull(Class<T> desiredClass) throws UserError {

		List<T> results = new LinkedList<>();

		// Keeps exactly one entry per row, so index i always refers to row i.
		for (PortRow row : managedRows) {
			T data = row.getInputPort().getDataOrNull(desiredClass);
			results.add(data);
		}
		return results;
	}

	/**
	 * Returns list of entries. Returned list is never null, but the entries may.
	 * 
	 * @throws UserError
	 */
	public List<MetaData> getMetaDataOrNull() throws UserError {

		List<MetaData> results = new LinkedList<>();

		for (PortRow row : managedRows) {
			results.add(row.getInputPort().getMetaData());
		}
		return results;
	}

	/**
	 * Returns list of entries. Returned list is never null, but the entries may.
	 * 
	 * @param forObjectClass
	 *            the force check class
	 * @return list of MetaData
	 * @throws IncompatibleMDClassException
	 *             if IncompatibleMDClassException occurs
	 */
	public <T extends MetaData> List<MetaData> getMetaDataOrNull(Class<T> forObjectClass) throws IncompatibleMDClassException {
		List<MetaData> results = new LinkedList<>();

		for (PortRow row : managedRows) {
			results.add(row.getInputPort().getMetaData(forObjectClass));
		}
		return results;
	}

	/**
	 * Starts the extender.
	 */
	public void start() {
		// Builds the initial rows, then observes the operator and all port groups so any later
		// connection change resizes the rows.
		updatePorts();
		this.oneInputPorts.getOwner().getOperator().addObserver(this.operatorObserver, false);
		this.oneInputPorts.addObserver(this.portObserver, false);
		for (Ports<OutputPort> ports : this.manyOutputPorts) {
			ports.addObserver(this.portObserver, false);
		}
	}

	public OneToManyExtender startAndReturn() {
		start();
		return this;
	}

	/**
	 * Delivers all elements in the list to the corresponding output ports
	 * 
	 * @param ioObjects
	 *            the io objects which should be delivered.
	 */
	public void deliver(List<? extends IOObject> ioObjects) {
		int i = 0;
		for (IOObject object : ioObjects) {
			// Element i goes to row i. Elements beyond the last row are ignored, and rows beyond
			// the list's size are left untouched. A null element clears that row's outputs.
			if (this.managedRows.size() > i) {
				if (object != null) {
					for (OutputPort port : this.managedRows.get(i).manyOutputPorts) {
						port.deliver(object);
					}
				} else {
					for (OutputPort port : this.managedRows.get(i).manyOutputPorts) {
						port.clear(Port.CLEAR_DATA);
					}
				}
			}
			i++;
		}
	}

	@Override
	public String getNamePrefix() {
		// Matches the generated port names, which take the form "name N".
		return this.name + " ";
	}

	@Override
	public void ensureMinimumNumberOfPorts(int min) {
		// Raising the minimum takes effect immediately.
		this.minNumberOfPorts = min;
		updatePorts();
	}

	/**
	 * Updates all ports.
	 */
	protected synchronized void updatePorts() {
		// do nothing while changing ports
		if (!this.isChanging) {
			// Rows are numbered from 1. Example with the default of one free port and a minimum of
			// 3: max starts at 2. If row 4 of 5 is in use, max becomes 4 and then 5. If no row is
			// in use, 2 + 1 gives the minimum of 3.
			int max = Math.max(0, this.minNumberOfPorts - 1);

			int i = 1;
			// look for the last used row
			for (PortRow pair : this.managedRows) {
				boolean connected = pair.getInputPort().isConnected() || pair.getInputPort().isLocked();
				// check if outputPort is connected
				for (OutputPort port : pair.getOutputPorts()) {
					connected |= port.isConnected() || port.isLocked();
				}
				if (connected && i > max) {
					max = i;
				}
				i++;
			}

			// keep the free ports after the last used row
			max += this.numberOfFreePorts;
			// A maximum of 0 or less means no cap.
			if (this.maxNumberOfPorts > 0) {
				max = Math.min(max, this.maxNumberOfPorts);
			}
			this.isChanging = true;
			// Rows past a positive cap are removed even when they are connected.
			if (this.managedRows.size() > max) {
				// List index max is the row numbered max + 1, so rows 1..max are kept.
				ListIterator<PortRow> iterator = this.managedRows.listIterator(max);
				while (iterator.hasNext()) {
					PortRow row = iterator.next();
					deletePortRow(row);
					iterator.remove();
				}
			} else {
				for (int j = this.managedRows.size(); j < max; j++) {
					// j + 1 keeps the numbering 1-based and contiguous, matching the row's
					// position.
					this.managedRows.add(createPortRow(j + 1));
				}
			}
			this.isChanging = false;
		}
	}

	/**
	 * Creates a new row of ports. The names of the new ports are appended with the given number.
	 */
	private PortRow createPortRow(int number) {

		InputPort oneInputPort = this.oneInputPorts.createPassThroughPort(this.name + " " + number);

		if (this.preconditionMetaData != null) {
			// Rows numbered up to the required count get a mandatory precondition, and later rows
			// an optional one.
			oneInputPort.addPrecondition(new SimplePrecondition(oneInputPort, this.preconditionMetaData, number <= this.requiredNumberOfConnectedPorts));
		}
		ArrayList<OutputPort> outPorts = new ArrayList<>(this.manyOutputPorts.size());
		for (Ports<OutputPort> ports : this.manyOutputPorts) {
			// Each output port takes the same name as its row's input port, one per group.
			OutputPort newManyOutputPort = ports.createPassThroughPort(this.name + " " + number);
			outPorts.add(newManyOutputPort);
		}

		return new PortRow(oneInputPort, outPorts);
	}

	/**
	 * Deletes the given row of input/output ports.
	 */
	private void deletePortRow(PortRow row) {
		this.oneInputPorts.removePort(row.oneInputPort);
		for (OutputPort outputPort : row.manyOutputPorts) {
			// Output connections are cut before the port leaves its group.
			if (outputPort.isConnected()) {
				outputPort.disconnect();
			}
			outputPort.getPorts().removePort(outputPort);
		}
	}

	/**
	 * Returns true if one of the output ports in the given group is connected.
	 */
	public boolean isConnected(OutputPorts ports) {
		for (PortRow pair : this.managedRows) {
			for (OutputPort port : pair.manyOutputPorts) {
				// Matches the group by identity, not by equality.
				if (port.getPorts() == ports && port.isConnected()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns true if one of the output ports is connected.
	 */
	public boolean isConnected() {
		for (PortRow pair : this.managedRows) {
			for (OutputPort port : pair.manyOutputPorts) {
				if (port.isConnected()) {
					return true;
				}
			}
		}
		return false;
	}

	public MDTransformationRule makePassThroughRule() {
		return new MDTransformationRule() {

			@Override
			public void transformMD() {
				for (PortRow row : OneToManyExtender.this.managedRows) {
					MetaData metaData = row.oneInputPort.getMetaData();
					for (OutputPort outputPort : row.manyOutputPorts) {
						MetaData clonedMetaData = null;
						if (metaData != null) {
							// Each output gets its own clone, so history entries never leak
							// between ports. Missing input meta data is passed on as null.
							clonedMetaData = metaData.clone();
							clonedMetaData.addToHistory(outputPort);
						}
						outputPort.deliverMD(clonedMetaData);
					}
				}

			}
		};

	}

	public MDTransformationRule makeTransformationRule(Function<MetaData, MetaData> transformFunction) {
		return new MDTransformationRule() {

			@Override
			public void transformMD() {
				for (PortRow row : OneToManyExtender.this.managedRows) {
					MetaData metaData = row.oneInputPort.getMetaData();
					for (OutputPort outputPort : row.manyOutputPorts) {
						MetaData resultMetaData = null;
						if (metaData != null) {
							// The function runs once per output port, not once per row. For
							// non-null input it must return non-null, because history is added to
							// the result.
							resultMetaData = transformFunction.apply(metaData);
							resultMetaData.addToHistory(outputPort);
						}
						outputPort.deliverMD(resultMetaData);
					}
				}

			}
		};

	}

	public List<PortRow> getPortRows() {
		// The live internal list, not a copy.
		return this.managedRows;
	}

	public void passDataThrough() {
		for (PortRow row : this.managedRows) {
			IOObject data = row.oneInputPort.getRawData();
			for (OutputPort out : row.manyOutputPorts) {
				// Null input data is delivered as null, which also replaces the previous output.
				out.deliver(data);
			}
		}
	}

}
