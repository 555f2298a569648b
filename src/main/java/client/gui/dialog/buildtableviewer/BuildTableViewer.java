/*
 * Shows the build tables, one at a time, picked by name from the files in data/buildtables. A
 * file is one table, named after the file: a line for each row with its chance, "unit" or
 * "table", and the unit's or the sub-table's name; '#' starts a comment. The rows are
 * BuildTableEntry objects, shown most likely first in a BuildTableModel; double-clicking a
 * sub-table's row shows that table. A file that can't be read is logged and shows no rows.
 */
package client.gui.dialog.buildtableviewer;

import common.util.MWLogger;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * The build table viewer, opened from the main window's menu.
 */
public final class BuildTableViewer {

    /** The build table files, each {@code <table name>.txt}. */
    private static final File FOLDER = new File("data/buildtables");

    private static final String EXTENSION = ".txt";

    private BuildTableViewer() {
    }

    /** Opens the viewer on the first table by name. */
    public static void open(final Frame owner) {
        final String[] files = FOLDER.list((dir, name) -> name.endsWith(EXTENSION));
        final JComboBox<String> names = new JComboBox<>();
        // A missing folder gives null, and then no tables.
        Arrays.stream(files == null ? new String[0] : files).sorted()
                .forEach(file -> names.addItem(file.substring(0, file.length() - EXTENSION.length())));
        final BuildTableModel model = new BuildTableModel();
        model.setColumnIdentifiers(new Object[] { "Chance", "Unit or table" });
        final List<BuildTableEntry> rows = new ArrayList<>();
        names.addActionListener(e -> {
            rows.clear();
            rows.addAll(read((String) names.getSelectedItem()));
            model.setRowCount(0);
            for (BuildTableEntry row : rows) {
                model.addRow(new Object[] { row.getChance(), row.getEntry()
                        + (row.getType() == BuildTableEntry.ENTRYTYPE_TABLE ? " (table)" : "") });
            }
        });
        final JTable table = new JTable(model);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                final int row = table.rowAtPoint(e.getPoint());
                // A sub-table without a file of its own is not in the box, and stays unselected.
                if (e.getClickCount() == 2 && row >= 0
                        && rows.get(row).getType() == BuildTableEntry.ENTRYTYPE_TABLE) {
                    names.setSelectedItem(rows.get(row).getEntry());
                }
            }
        });
        if (names.getItemCount() > 0) {
            names.setSelectedIndex(0);
        }
        final JDialog dialog = new JDialog(owner, "Build Tables", false);
        dialog.add(names, BorderLayout.NORTH);
        dialog.add(new JScrollPane(table), BorderLayout.CENTER);
        dialog.setSize(420, 360);
        dialog.setLocationRelativeTo(owner);
        dialog.setVisible(true);
    }

    /** The table's rows, most likely first; none when its file can't be read. */
    private static List<BuildTableEntry> read(final String name) {
        final List<BuildTableEntry> rows = new ArrayList<>();
        try {
            final File file = new File(FOLDER, name + EXTENSION);
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                final String[] f = line.replaceFirst("#.*", "").trim().split("\\s+", 3);
                if (f.length == 3) {
                    rows.add(new BuildTableEntry("table".equals(f[1]) ? BuildTableEntry.ENTRYTYPE_TABLE
                            : BuildTableEntry.ENTRYTYPE_UNIT, Integer.parseInt(f[0]), f[2]));
                }
            }
        } catch (IOException | RuntimeException e) {
            MWLogger.errLog("Build table " + name + " not read: " + e);
            rows.clear();
        }
        Collections.sort(rows);
        return rows;
    }
}
