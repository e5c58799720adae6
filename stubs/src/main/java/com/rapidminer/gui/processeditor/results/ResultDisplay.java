// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.gui.processeditor.results;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import com.rapidminer.gui.renderer.AbstractRenderer;
import com.rapidminer.gui.renderer.RendererService;
import com.rapidminer.operator.IOContainer;
import com.rapidminer.operator.IOObject;

/**
 * Shows results in tabs, each through the first renderer registered for its class, else as text.
 */
public class ResultDisplay extends JTabbedPane {

	private static final long serialVersionUID = 1L;

	private final List<IOObject> results = new ArrayList<>();

	/** Shows the result in a new tab; from any thread. */
	public void showResult(IOObject result) {
		SwingUtilities.invokeLater(() -> {
			results.add(result);
			List<AbstractRenderer> renderers = RendererService.getRenderers(result);
			Component component = renderers.isEmpty() ? new JScrollPane(new JTextArea(String.valueOf(result)))
					: renderers.get(0).getVisualizationComponent(result, new IOContainer(result));
			addTab(result.getSource() != null ? result.getSource() : "Result " + (results.size()), component);
			setSelectedComponent(component);
		});
	}

	/** The results shown so far. */
	public List<IOObject> getResults() {
		return new ArrayList<>(results);
	}
}
