/*
 * Shown while a time-limited design runs on the board: the programmer process must stay open for
 * the design to work. Disconnect (or closing the dialog) ends that process, and with it the design.
 */
package monitor.project.ui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import monitor.Logger;

public class DisconnectDeviceDlg extends JDialog {

    public DisconnectDeviceDlg(Frame parent, boolean modal, Process programmer) {
        super(parent, "Time-limited device", modal);
        JLabel text = new JLabel("<html>The device runs a time-limited design, which works only while it stays<br>"
                + "connected to the programmer. Click Disconnect to end it.</html>");
        text.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JButton disconnect = new JButton("Disconnect");
        disconnect.addActionListener(e -> dispose());
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                programmer.descendants().forEach(ProcessHandle::destroy);
                programmer.destroy();
                Logger.info("Disconnected the time-limited device.");
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(disconnect);
        add(text, BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(parent);
        setVisible(true);
    }
}
