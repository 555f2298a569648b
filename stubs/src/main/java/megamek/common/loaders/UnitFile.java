/*
 * Plain stand-in for MegaMek's unit file loading, in a plain text format of its own: one
 * "key: value" a line, and one "Name @ LOC" line per piece of equipment ("(R)" after the location
 * marks it rear-facing). Keys: chassis, model, type (biped, quad or tank), tons, year, tech base
 * (IS, Clan or Mixed), rules level, cost, engine rating, heat sinks, heat sink type (single or
 * double), cockpit (standard or torso), armor type and structure type (by name, Standard when left
 * out), "armor LOC" (front, or front/rear on torsos). Internal structure comes from the tonnage. '#' starts a comment.
 */
package megamek.common.loaders;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import megamek.common.enums.TechBase;
import megamek.common.equipment.EquipmentType;
import megamek.common.units.BipedMek;
import megamek.common.units.Crew;
import megamek.common.units.Entity;
import megamek.common.units.Mek;
import megamek.common.units.QuadMek;
import megamek.common.units.Tank;

/**
 * Reads units from unit files.
 */
public final class UnitFile {

    public static final String EXTENSION = ".unit";

    private static final List<String> KEYS = List.of("chassis", "model", "type", "tons", "year", "tech base",
            "rules level", "cost", "engine rating", "heat sinks", "heat sink type", "cockpit",
            "armor type", "structure type");

    private UnitFile() {
    }

    /** The unit the file describes, undamaged, with a regular crew (gunnery 4, piloting 5). */
    public static Entity load(File file) throws IOException {
        return read(file).entity;
    }

    /** Summaries of the readable unit files in the folder, by file name; unreadable ones are reported and left out. */
    public static List<MekSummary> summaries(File folder) {
        List<MekSummary> out = new ArrayList<>();
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(EXTENSION));
        if (files == null) {
            return out;
        }
        Arrays.sort(files);
        for (File f : files) {
            try {
                Parsed p = read(f);
                Entity e = p.entity;
                out.add(new MekSummary(e.getChassis(), e.getModel(), e.getWeight(), e.calculateBattleValue(true, true),
                        e.getYear(), p.cost,
                        p.keys.getOrDefault("rules level", "Standard"), f));
            } catch (IOException | RuntimeException ex) {
                System.err.println("Unit file left out: " + ex.getMessage());
            }
        }
        return out;
    }

    private record Parsed(Entity entity, Map<String, String> keys, long cost) {
    }

    private static Parsed read(File file) throws IOException {
        Map<String, String> keys = new LinkedHashMap<>();
        Map<String, String> armor = new LinkedHashMap<>();
        List<String[]> equipment = new ArrayList<>();
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).replaceFirst("#.*", "").trim();
            String where = file.getName() + " line " + (n + 1) + ": ";
            int at = line.lastIndexOf('@');
            int colon = line.indexOf(':');
            if (line.isEmpty()) {
                continue;
            } else if (at > 0) {
                equipment.add(new String[] { line.substring(0, at).trim(), line.substring(at + 1).trim(), where });
            } else if (colon > 0) {
                String key = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(colon + 1).trim();
                if (key.startsWith("armor ")) {
                    armor.put(key.substring(6).trim(), value + "|" + where);
                } else if (KEYS.contains(key)) {
                    keys.put(key, value);
                } else {
                    throw new IOException(where + "unknown key '" + key + "'");
                }
            } else {
                throw new IOException(where + "neither 'key: value' nor 'Equipment @ LOC'");
            }
        }
        try {
            return new Parsed(build(file, keys, armor, equipment), keys,
                    Math.round(number(file.getName() + ": ", "cost", keys.getOrDefault("cost", "0"))));
        } catch (IllegalArgumentException ex) {
            throw new IOException(ex.getMessage(), ex);
        }
    }

    private static Entity build(File file, Map<String, String> keys, Map<String, String> armor,
            List<String[]> equipment) {
        String name = file.getName() + ": ";
        for (String required : List.of("chassis", "type", "tons", "engine rating")) {
            if (!keys.containsKey(required)) {
                throw new IllegalArgumentException(name + "'" + required + "' is missing");
            }
        }
        String type = keys.get("type").toLowerCase(Locale.ROOT);
        int cockpit = "torso".equalsIgnoreCase(keys.get("cockpit")) ? Mek.COCKPIT_TORSO_MOUNTED : Mek.COCKPIT_STANDARD;
        Entity e = switch (type) {
            case "biped" -> new BipedMek(cockpit);
            case "quad" -> new QuadMek(cockpit);
            case "tank" -> new Tank(armor.containsKey("tu"));
            default -> throw new IllegalArgumentException(name + "unknown type '" + type + "'");
        };
        e.setChassisAndModel(keys.get("chassis"), keys.getOrDefault("model", ""));
        e.setWeight(number(name, "tons", keys.get("tons")));
        e.setYear((int) number(name, "year", keys.getOrDefault("year", "3025")));
        e.setEngineRating((int) number(name, "engine rating", keys.get("engine rating")));
        e.setArmorAndStructureType(keys.getOrDefault("armor type", "Standard"),
                keys.getOrDefault("structure type", "Standard"));
        String tech = keys.getOrDefault("tech base", "IS").toLowerCase(Locale.ROOT);
        e.setTechBase(tech.startsWith("clan") ? TechBase.CLAN : TechBase.IS, tech.startsWith("mixed"));
        e.autoSetInternal();
        for (Map.Entry<String, String> a : armor.entrySet()) {
            String[] valueWhere = a.getValue().split("\\|", 2);
            int loc = e.getLocationFromAbbr(a.getKey());
            if (loc == Entity.LOC_NONE) {
                throw new IllegalArgumentException(valueWhere[1] + "no location '" + a.getKey() + "'");
            }
            String[] frontRear = valueWhere[0].split("/");
            e.initializeArmor((int) number(valueWhere[1], "armor", frontRear[0]), loc, false);
            if (frontRear.length > 1) {
                if (!e.hasRearArmor(loc)) {
                    throw new IllegalArgumentException(valueWhere[1] + a.getKey() + " has no rear armor");
                }
                e.initializeArmor((int) number(valueWhere[1], "rear armor", frontRear[1]), loc, true);
            }
        }
        EquipmentType sink = EquipmentType.get(
                "double".equalsIgnoreCase(keys.get("heat sink type")) ? "Double Heat Sink" : "Heat Sink");
        for (int i = (int) number(name, "heat sinks", keys.getOrDefault("heat sinks", "0")); i > 0; i--) {
            e.addEquipment(sink, Entity.LOC_NONE, false);
        }
        for (String[] eq : equipment) {
            EquipmentType t = EquipmentType.get(eq[0]);
            if (t == null) {
                throw new IllegalArgumentException(eq[2] + "unknown equipment '" + eq[0] + "'");
            }
            boolean rear = eq[1].toUpperCase(Locale.ROOT).endsWith("(R)");
            String abbr = rear ? eq[1].substring(0, eq[1].length() - 3).trim() : eq[1];
            int loc = e.getLocationFromAbbr(abbr);
            if (loc == Entity.LOC_NONE) {
                throw new IllegalArgumentException(eq[2] + "no location '" + abbr + "'");
            }
            try {
                e.addEquipment(t, loc, rear);
            } catch (IllegalArgumentException full) {
                throw new IllegalArgumentException(eq[2] + full.getMessage());
            }
        }
        e.linkAmmo();
        e.setCrew(new Crew("Unnamed", 4, 5));
        return e;
    }

    private static double number(String where, String key, String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException(where + key + " '" + value + "' is not a number");
        }
    }
}
