/*
 * Plain stand-in for MegaMek's WeaponOrderHandler: the players' custom weapon orders per chassis
 * and model, kept in mmconf/weaponorders.txt under the working directory, one
 * "chassis|model|ORDER|num:place,..." a line.
 */
package megamek.common.weapons.handlers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import megamek.common.enums.WeaponSortOrder;

/**
 * Stored custom weapon orders.
 */
public final class WeaponOrderHandler {

    /** A sort order and, for CUSTOM, equipment number to place. */
    public record WeaponOrder(WeaponSortOrder sortOrder, Map<Integer, Integer> order) {
    }

    private static final File FILE = new File("mmconf", "weaponorders.txt");
    private static Map<String, WeaponOrder> orders;

    private WeaponOrderHandler() {
    }

    private static Map<String, WeaponOrder> orders() {
        if (orders == null) {
            orders = new TreeMap<>();
            try {
                for (String line : FILE.exists() ? Files.readAllLines(FILE.toPath(), StandardCharsets.UTF_8)
                        : List.<String>of()) {
                    String[] f = line.split("\\|", -1);
                    Map<Integer, Integer> order = new HashMap<>();
                    for (String pair : f[3].isEmpty() ? new String[0] : f[3].split(",")) {
                        String[] kv = pair.split(":");
                        order.put(Integer.valueOf(kv[0]), Integer.valueOf(kv[1]));
                    }
                    orders.put(f[0] + "|" + f[1], new WeaponOrder(WeaponSortOrder.valueOf(f[2]), order));
                }
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            }
        }
        return orders;
    }

    /** The order stored for that chassis and model, or null. */
    public static synchronized WeaponOrder getWeaponOrder(String chassis, String model) {
        return orders().get(chassis + "|" + model);
    }

    public static synchronized void setWeaponOrder(String chassis, String model, WeaponSortOrder sortOrder,
            Map<Integer, Integer> order) {
        orders().put(chassis + "|" + model, new WeaponOrder(sortOrder, new HashMap<>(order)));
    }

    /** Writes every stored order to the file. */
    public static synchronized void saveWeaponOrderFile() throws IOException {
        List<String> lines = new ArrayList<>();
        orders().forEach((key, o) -> {
            StringBuilder pairs = new StringBuilder();
            new TreeMap<>(o.order()).forEach((k, v) -> pairs.append(pairs.length() == 0 ? "" : ",").append(k)
                    .append(':').append(v));
            lines.add(key + "|" + o.sortOrder() + "|" + pairs);
        });
        Files.createDirectories(FILE.getAbsoluteFile().getParentFile().toPath());
        Files.write(FILE.toPath(), lines, StandardCharsets.UTF_8);
    }
}
