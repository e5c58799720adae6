// Stand-in for the host platform's API, written from this plug-in's calls; not the host itself.
package com.rapidminer.gui.flow;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import com.rapidminer.gui.flow.processrendering.model.ProcessRendererModel;
import com.rapidminer.gui.flow.processrendering.view.ProcessRendererView;
import com.rapidminer.operator.Operator;

/**
 * The process view with a bar above that names the displayed chain and leads up to its parent.
 */
public class ProcessPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final ProcessRendererView renderer = new ProcessRendererView();

	public ProcessPanel() {
		super(new BorderLayout());
		ProcessRendererModel model = renderer.getModel();
		JButton up = new JButton("Up");
		up.addActionListener(e -> {
			if (model.getDisplayedChain().getParent() != null) {
				model.setDisplayedChainAndFire(model.getDisplayedChain().getParent());
			}
		});
		JLabel path = new JLabel();
		model.addChangeListener(() -> {
			String text = "";
			for (Operator chain = model.getDisplayedChain(); chain != null; chain = chain.getParent()) {
				text = chain.getName() + (text.isEmpty() ? "" : " / " + text);
			}
			path.setText(text);
		});
		JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT));
		bar.add(up);
		bar.add(path);
		add(bar, BorderLayout.NORTH);
		add(new JScrollPane(renderer), BorderLayout.CENTER);
	}

	public ProcessRendererView getProcessRenderer() {
		return renderer;
	}
}
