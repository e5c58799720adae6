// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.gui.flow.processrendering.view;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import com.rapidminer.gui.flow.processrendering.annotations.model.WorkflowAnnotation;
import com.rapidminer.gui.flow.processrendering.model.ProcessRendererModel;
import com.rapidminer.operator.ExecutionUnit;
import com.rapidminer.operator.Operator;
import com.rapidminer.operator.OperatorChain;
import com.rapidminer.operator.ports.InputPort;
import com.rapidminer.operator.ports.OutputPort;

/**
 * Draws the subprocesses of the displayed chain one below the other: their notes, operators and
 * connections. A click selects an operator (with shift, adds it), a double click on a chain
 * displays that chain.
 */
public class ProcessRendererView extends JComponent {

	private static final long serialVersionUID = 1L;
	/**
	 * This stub stacks the subprocesses one below another in bands of fixed height; RapidMiner's
	 * process view shows the subprocesses of a chain side by side.
	 */
	private static final int UNIT_HEIGHT = 200;

	private final ProcessRendererModel model = new ProcessRendererModel();

	public ProcessRendererView() {
		model.addChangeListener(this::repaint);
		setPreferredSize(new Dimension(1000, 2 * UNIT_HEIGHT));
		// Only clicks are handled here; RapidMiner's process view also lets operators be dragged
		// and ports be connected with the mouse.
		addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				Operator operator = operatorAt(e.getPoint());
				if (operator instanceof OperatorChain && e.getClickCount() == 2) {
					model.setDisplayedChainAndFire((OperatorChain) operator);
				} else {
					List<Operator> selection = new ArrayList<>(e.isShiftDown() ? model.getSelectedOperators() : List.of());
					if (operator != null) {
						selection.add(operator);
					}
					model.setSelectedOperators(selection);
				}
			}
		});
	}

	public ProcessRendererModel getModel() {
		return model;
	}

	private Operator operatorAt(Point point) {
		List<ExecutionUnit> units = model.getDisplayedChain().getSubprocesses();
		for (int i = 0; i < units.size(); i++) {
			for (Operator operator : units.get(i).getOperators()) {
				if (model.getOperatorRect(operator).contains(point.x, point.y - i * UNIT_HEIGHT)) {
					return operator;
				}
			}
		}
		return null;
	}

	@Override
	protected void paintComponent(Graphics graphics) {
		Graphics2D g = (Graphics2D) graphics.create();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, getWidth(), getHeight());
		for (ExecutionUnit unit : model.getDisplayedChain().getSubprocesses()) {
			g.setColor(Color.GRAY);
			g.drawString(unit.getName(), 5, 15);
			g.drawLine(0, UNIT_HEIGHT - 1, getWidth(), UNIT_HEIGHT - 1);
			for (WorkflowAnnotation annotation : model.getProcessAnnotations(unit).getAnnotationsDrawOrder()) {
				Rectangle2D location = annotation.getLocation();
				g.setColor(new Color(255, 250, 200));
				g.fill(location);
				g.setColor(Color.DARK_GRAY);
				g.drawString(annotation.getComment(), (int) location.getX() + 4, (int) location.getY() + 15);
			}
			for (Operator operator : unit.getOperators()) {
				Rectangle2D from = model.getOperatorRect(operator);
				for (OutputPort port : operator.getOutputPorts().getAllPorts()) {
					InputPort destination = port.getDestination();
					Operator target = destination == null ? null : destination.getPorts().getOwner().getOperator();
					if (target != null && target.getExecutionUnit() == unit) {
						Rectangle2D to = model.getOperatorRect(target);
						g.setColor(Color.BLACK);
						g.drawLine((int) from.getMaxX(), (int) from.getCenterY(), (int) to.getMinX(), (int) to.getCenterY());
					}
				}
			}
			for (Operator operator : unit.getOperators()) {
				Rectangle2D rect = model.getOperatorRect(operator);
				g.setColor(model.getSelectedOperators().contains(operator) ? new Color(190, 215, 255) : new Color(230, 230, 230));
				g.fill(rect);
				g.setColor(Color.BLACK);
				g.draw(rect);
				g.drawString(operator.getName(), (int) rect.getX() + 4, (int) rect.getMaxY() + 14);
			}
			g.translate(0, UNIT_HEIGHT);
		}
		g.dispose();
	}
}
