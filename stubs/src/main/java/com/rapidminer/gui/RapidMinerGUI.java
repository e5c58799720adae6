// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.gui;

import java.awt.Component;
import java.io.File;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import com.rapidminer.Process;
import com.rapidminer.RapidMiner;
import com.rapidminer.RepositoryProcessLocation;
import com.rapidminer.example.ExampleSet;
import com.rapidminer.gui.renderer.AbstractRenderer;
import com.rapidminer.gui.renderer.RendererService;
import com.rapidminer.gui.viewer.DataViewerTable;
import com.rapidminer.operator.IOContainer;
import com.rapidminer.repository.RepositoryLocation;
import com.rapidminer.tools.plugin.Plugin;

/**
 * The host's desktop program: starts the host, opens the main window and starts the plug-ins' GUI
 * parts. An argument names a process to open: a file, or a repository location //Repository/path.
 */
public class RapidMinerGUI {

	private static MainFrame mainFrame;

	public static MainFrame getMainFrame() {
		return mainFrame;
	}

	public static void main(String[] args) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			if (mainFrame == null) {
				RapidMiner.setExecutionMode(RapidMiner.ExecutionMode.UI);
				RapidMiner.init();
				RendererService.registerRenderer(ExampleSet.class, new AbstractRenderer() {

					@Override
					public String getName() {
						return "Data";
					}

					@Override
					public Component getVisualizationComponent(Object renderable, IOContainer ioContainer) {
						DataViewerTable table = new DataViewerTable();
						table.setExampleSet((ExampleSet) renderable);
						return new JScrollPane(table);
					}
				});
				mainFrame = new MainFrame();
				Plugin.initPluginGuis(mainFrame);
				mainFrame.setVisible(true);
			}
		});
		if (args.length > 0) {
			Process process = args[0].startsWith("//") ? new RepositoryProcessLocation(new RepositoryLocation(args[0])).load(null) : new Process(new File(args[0]));
			SwingUtilities.invokeAndWait(() -> mainFrame.setOpenedProcess(process));
		}
	}
}
