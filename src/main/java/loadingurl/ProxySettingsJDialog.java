/*
 * A dialog for how connections are made: four radio options numbered 1 to 4, a proxy address and a
 * port. The constructor builds and shows the dialog; when it is modal, it blocks until the dialog
 * closes, after which the caller reads the public fields. OK copies the choices into those fields
 * and clears the cancel flag, while Cancel or closing the window leaves the values passed in and
 * the flag true.
 */
package loadingurl;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/** Internet options: how the browser reaches the bank (options 1 to 4 of createBrowserInstance). */
public class ProxySettingsJDialog extends JDialog {
	/**
	 * One-based: 1 ProxySystem, 2 ProxyAutoDetect, 3 ProxyNone, 4 ProxyServer; a value outside 1
	 * to 4 preselects no button.
	 */
	public int selectedOption;
	public String address;
	public int port;
	/**
	 * Stays true unless OK is pressed, so closing the window counts as a cancel.
	 */
	public Boolean CancellButtonHasBeenPressed = true;

	public ProxySettingsJDialog(java.awt.Frame parent, boolean modal, boolean resizable, int selectedOption, String address, int port) {
		super(parent, ResourceBundle.getBundle("loadingurl/Bundle").getString("InternetOptions"), modal);
		this.selectedOption = selectedOption;
		this.address = address;
		this.port = port;
		ResourceBundle bundle = ResourceBundle.getBundle("loadingurl/Bundle");
		
		JPanel optionsPanel = new JPanel(new GridLayout(0, 1));
		ButtonGroup optionsGroup = new ButtonGroup();
		String[] options = {"ProxySystem", "ProxyAutoDetect", "ProxyNone", "ProxyServer"};
		JRadioButton[] optionButtons = new JRadioButton[options.length];
		for (int i = 0; i < options.length; i++) {
			// i + 1 is compared with the option, e.g. selectedOption 3 preselects ProxyNone.
			optionButtons[i] = new JRadioButton(bundle.getString(options[i]), i + 1 == selectedOption);
			optionsGroup.add(optionButtons[i]);
			optionsPanel.add(optionButtons[i]);
		}
		JTextField addressField = new JTextField(address, 20);
		// A port outside 0 to 65535 makes SpinnerNumberModel throw IllegalArgumentException.
		JSpinner portField = new JSpinner(new SpinnerNumberModel(port, 0, 65535, 1));
		optionsPanel.add(new JLabel(bundle.getString("ProxyAddress")));
		optionsPanel.add(addressField);
		optionsPanel.add(new JLabel(bundle.getString("ProxyPort")));
		optionsPanel.add(portField);
		
		JButton okButton = new JButton(bundle.getString("OK"));
		JButton cancelButton = new JButton(bundle.getString("Cancel"));
		okButton.addActionListener(e -> {
			for (int i = 0; i < optionButtons.length; i++) {
				if (optionButtons[i].isSelected()) {
					// If no button is selected, the previous value stays.
					this.selectedOption = i + 1;
				}
			}
			// Trimmed of surrounding spaces.
			this.address = addressField.getText().trim();
			this.port = (Integer) portField.getValue();
			CancellButtonHasBeenPressed = false;
			dispose();
		});
		cancelButton.addActionListener(e -> dispose());
		JPanel buttonsPanel = new JPanel();
		buttonsPanel.add(okButton);
		buttonsPanel.add(cancelButton);
		
		add(optionsPanel, BorderLayout.CENTER);
		add(buttonsPanel, BorderLayout.SOUTH);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setResizable(resizable);
		pack();
		setLocationRelativeTo(parent);
		// When the dialog is modal, this call blocks until dispose, so the fields are final when
		// the constructor returns.
		setVisible(true);
	}
}
