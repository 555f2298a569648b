/*
 * A recon point spent on an attack: the map type ordered, and either one climate condition, the
 * starting edge, or nothing more. The static calls give ReconDialog the planet's orderable map
 * types and, through ClimateOdds, the conditions each can have, with their names. The order goes
 * to the server as one token, "planet,entry,what,value", in the line /c recon#<order>.
 */
package common.campaign;

import common.AdvancedTerrain;
import common.Continent;
import common.Planet;

import java.util.ArrayList;
import java.util.List;

/**
 * One recon order: a planet's map type, plus one condition or the starting edge.
 * <p>
 * Wire form: {@code <planet id>,<entry>,<what>,<value>}, where what is a {@link Kind} name,
 * {@code EDGE} for the starting edge, or {@code -} for the map type alone (value -1).
 */
public final class ReconOrder {

    /** The kinds of condition an order may fix, in the order the conditions box lists them. */
    public enum Kind {
        LIGHT("Light"), WEATHER("Weather"), WIND("Wind"), FOG("Fog"), EMI("EMI");

        public final String label;

        Kind(final String label) {
            this.label = label;
        }
    }

    /** The names of the condition codes, in the order of ClimateOdds' tables. */
    private static final String[] LIGHTS = { "Dusk", "Night", "Moonless night", "Pitch black night" };
    private static final String[] WEATHERS = { "Light rain", "Moderate rain", "Heavy rain", "Downpour",
            "Light snow", "Moderate snow", "Heavy snow", "Sleet", "Ice storm", "Light hail", "Heavy hail" };
    private static final String[] WINDS = { "Light winds", "Moderate winds", "Strong winds", "Storm winds",
            "Tornado F1-F3", "Tornado F4" };
    private static final String[] FOGS = { "Light fog", "Heavy fog" };

    private static final String EDGE = "EDGE";

    public final int planetID;
    /** The map type: an index into the planet's {@code getEnvironments().toArray()}. */
    public final int entry;
    /** The condition ordered, or null for none. */
    public final Kind kind;
    /** The condition's code, 0 for none of that kind, or -1 when no condition is ordered. */
    public final int value;
    /** Whether the order picks the starting edge instead of a condition. */
    public final boolean edge;

    private ReconOrder(final int planetID, final int entry, final Kind kind, final int value,
            final boolean edge) {
        this.planetID = planetID;
        this.entry = entry;
        this.kind = kind;
        this.value = value;
        this.edge = edge;
    }

    /** The planet's map types that can be ordered: those with a share of it and a climate. */
    public static List<Integer> entries(final Planet planet) {
        List<Integer> out = new ArrayList<>();
        Continent[] all = planet.getEnvironments().toArray();
        for (int i = 0; i < all.length; i++) {
            if ((all[i].getSize() > 0) && (all[i].getAdvancedTerrain() != null)) {
                out.add(i);
            }
        }
        return out;
    }

    public static Continent entry(final Planet planet, final int entry) {
        return planet.getEnvironments().toArray()[entry];
    }

    /** @return the map type's name, which is its terrain's. */
    public static String entryName(final Continent continent) {
        return continent.getEnvironment().getName();
    }

    /** An order of a map type and one condition; a null kind orders the map type alone. */
    public static ReconOrder of(final Planet planet, final int entry, final Kind kind, final int value) {
        return new ReconOrder(planet.getId(), entry, kind, kind == null ? -1 : value, false);
    }

    /** An order of a map type and the starting edge, with no condition. */
    public static ReconOrder ofEdge(final Planet planet, final int entry) {
        return new ReconOrder(planet.getId(), entry, null, -1, true);
    }

    /** The codes of this kind that can come up on the terrain, 0 first when none may. */
    public static List<Integer> possible(final Kind kind, final AdvancedTerrain terrain) {
        switch (kind) {
            case LIGHT: return ClimateOdds.lights(terrain);
            case WEATHER: return ClimateOdds.weathers(terrain);
            case WIND: return ClimateOdds.winds(terrain);
            case FOG: return ClimateOdds.fogs(terrain);
            default: return ClimateOdds.emis(terrain);
        }
    }

    /** @return the name of a condition code of this kind; "none" for 0 or an unknown code. */
    public static String name(final Kind kind, final int value) {
        switch (kind) {
            case LIGHT: return name(ClimateOdds.LIGHTS, LIGHTS, value);
            case WEATHER: return name(ClimateOdds.WEATHERS, WEATHERS, value);
            case WIND: return name(ClimateOdds.WINDS, WINDS, value);
            case FOG: return name(ClimateOdds.FOGS, FOGS, value);
            default: return value == 1 ? "on" : "none";
        }
    }

    private static String name(final int[] codes, final String[] names, final int value) {
        for (int i = 0; i < codes.length; i++) {
            if (codes[i] == value) {
                return names[i];
            }
        }
        return "none";
    }

    /** @return the one-token wire form that {@link #decode} reads back. */
    public String encode() {
        return planetID + "," + entry + "," + (edge ? EDGE : kind == null ? "-" : kind.name()) + ","
                + value;
    }

    /** @return the order in a wire token, or null when it is malformed. */
    public static ReconOrder decode(final String token) {
        try {
            String[] f = token.trim().split(",");
            int planetID = Integer.parseInt(f[0]);
            int entry = Integer.parseInt(f[1]);
            boolean edge = f[2].equals(EDGE);
            Kind kind = edge || f[2].equals("-") ? null : Kind.valueOf(f[2]);
            return new ReconOrder(planetID, entry, kind, kind == null ? -1 : Integer.parseInt(f[3]), edge);
        } catch (RuntimeException ex) {
            return null;
        }
    }
}
