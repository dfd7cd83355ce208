/*
 * Shown when the project's hardware cable is not among the cables jtagconfig lists. It lists the
 * cables found (listed again on Refresh, e.g. after plugging one in); OK makes the chosen one the
 * project's cable, Cancel sets the cable name to null, which HostMachineInfo.checkCable reads as
 * "no cable chosen".
 */
package monitor.ui.dialogs;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import monitor.globals.Globals;

public class CableNotFoundDlg extends JDialog {

    private final JComboBox<String> cables = new JComboBox<String>();

    /**
     * Always modal, since the caller reads the chosen cable as soon as the constructor returns; the
     * second argument is not used.
     */
    public CableNotFoundDlg(Frame parent, boolean modal) {
        super(parent, "Hardware cable not found", true);
        JButton refresh = new JButton("Refresh"), ok = new JButton("OK"), cancel = new JButton("Cancel");
        refresh.addActionListener(e -> listCables());
        ok.addActionListener(e -> close((String) cables.getSelectedItem()));
        cancel.addActionListener(e -> close(null));
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close(null);
            }
        });
        JLabel text = new JLabel("<html>The hardware cable \"" + Globals.gProject.system.cableName
                + "\" was not found.<br>Select one of the cables connected to this computer:</html>");
        text.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JPanel buttons = new JPanel();
        buttons.add(refresh);
        buttons.add(ok);
        buttons.add(cancel);
        add(text, BorderLayout.NORTH);
        add(cables, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        listCables();
        pack();
        setLocationRelativeTo(parent);
        setVisible(true);
    }

    private void listCables() {
        Globals.gHost.getCableStrings().refresh();
        cables.setModel(new DefaultComboBoxModel<String>(Globals.gHost.getCableStrings().getCableStrings()));
    }

    private void close(String cableName) {
        Globals.gProject.system.cableName = cableName;
        dispose();
    }
}
