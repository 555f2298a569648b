/*
 * Provides a table model whose cells can never be edited, since isCellEditable always returns
 * false.
 */
package client.gui.dialog.buildtableviewer;

import javax.swing.table.DefaultTableModel;

public class BuildTableModel extends DefaultTableModel {

    private static final long serialVersionUID = -203607769972828592L;

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }
}
