/*
 * Decides whether replacement ammo may go into a unit's bin by combining three tests: physical
 * fit, the server's allowed-munitions list, and tech base with the availability year. parse()
 * turns the setting text into a set of canonical FAMILY:MUNITION tokens, and entry() builds the
 * same tokens from MegaMek values, so isAllowed() can match by plain set lookup. whyNot() runs the
 * tests in order and reports the first failure as a message for the player.
 */
package common.util;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import megamek.common.enums.TechBase;
import megamek.common.equipment.AmmoType;
import megamek.common.units.Aero;
import megamek.common.units.Entity;
import megamek.common.units.ProtoMek;

/**
 * The rules for which munitions may be issued, kept out of the UI so they
 * can be tested.
 *
 * <p>The setting is plain text:
 * <pre>
 *   AllowedMunitions = ROCKET_LAUNCHER:M_HOMING, AC:M_TRACER, ...
 * </pre>
 * Case-insensitive; the leading M_ is optional; commas or whitespace
 * separate the entries. A single rack size is named as
 * <pre>
 *   ROCKET_LAUNCHER-7:M_HOMING, ROCKET_LAUNCHER-12:M_HOMING
 * </pre>
 * while the bare {@code FAMILY:MUNITION} form covers the whole family.
 *
 * <p>Standard ammo is always allowed; any other ammo only when every one of
 * its munitions is listed.
 */
public final class MunitionRules {

    private MunitionRules() {
    }

    /** The setting key the rules live under. */
    public static final String SETTING = "AllowedMunitions";

    /**
     * The family a token names: its enum name ({@code AC},
     * {@code ROCKET_LAUNCHER}, any case) or its index. {@code null} for
     * tokens that name no family, and for {@code NA}.
     */
    public static AmmoType.AmmoTypeEnum family(final String token) {
        if (null == token) {
            return null;
        }
        final String t = token.trim();
        AmmoType.AmmoTypeEnum family = null;
        try {
            // Numeric tokens go through fromIndex. Non-numeric text throws NumberFormatException
            // and falls into the name search, while an index that fromIndex rejects with another
            // runtime exception gives null.
            family = AmmoType.AmmoTypeEnum.fromIndex(Integer.parseInt(t));
        } catch (final NumberFormatException notANumber) {
            for (final AmmoType.AmmoTypeEnum f : AmmoType.AmmoTypeEnum.values()) {
                // Case-insensitive name match: ac, AC and Ac all give AC, and a token matching no
                // name leaves family null.
                if (f.name().equalsIgnoreCase(t)) {
                    family = f;
                }
            }
        } catch (final RuntimeException unknownIndex) {
            return null;
        }
        // the "no such ammo" sentinel is not a family anyone can issue.
        return (family == AmmoType.AmmoTypeEnum.NA) ? null : family;
    }

    /**
     * The setting's entries, as a set of canonical tokens: upper case,
     * each a {@code FAMILY:MUNITION} or a {@code FAMILY-rackSize:MUNITION}
     * (the munition without its M_). Tokens without a family before a colon
     * are dropped rather than failing the whole setting.
     */
    public static Set<String> parse(final String setting) {
        final Set<String> entries = new TreeSet<>();
        if (null == setting) {
            return entries;
        }
        // Splitting on runs of commas and whitespace means "AC:TRACER,  LRM:SWARM" yields two
        // parts; a leading separator produces an empty first part, which has no colon and is
        // dropped below.
        for (final String part : setting.split("[,\\s]+")) {
            final String entry = part.trim().toUpperCase(Locale.ROOT);
            final int colon = entry.indexOf(':');
            // colon >= 1 keeps only parts with something before the colon, so :HOMING and parts
            // with no colon at all are skipped. The family text is not checked with family(), so a
            // misspelt family is kept and simply never matches.
            if (colon >= 1) {
                String munition = entry.substring(colon + 1);
                // Only one M_ is removed, as in entry(); ac:m_tracer and AC:TRACER both become
                // AC:TRACER, and the TreeSet keeps a single copy.
                if (munition.startsWith("M_")) {
                    munition = munition.substring(2);
                }
                entries.add(entry.substring(0, colon) + ":" + munition);
            }
        }
        return entries;
    }

    /** {@code ROCKET_LAUNCHER:HOMING}-style entry for a family and munition. */
    public static String entry(final AmmoType.AmmoTypeEnum family, final AmmoType.Munitions munition) {
        final String name = munition.name();
        // Builds the same canonical form that parse() produces, so the two can be compared with
        // contains(). Example: ROCKET_LAUNCHER with M_HOMING gives ROCKET_LAUNCHER:HOMING.
        return family.name().toUpperCase(Locale.ROOT) + ":"
                + (name.startsWith("M_") ? name.substring(2) : name);
    }

    /** {@code ROCKET_LAUNCHER-12:HOMING}-style, the sized form. */
    public static String entry(final AmmoType.AmmoTypeEnum family, final int rackSize,
                               final AmmoType.Munitions munition) {
        final String name = munition.name();
        // Example: rack size 12 gives ROCKET_LAUNCHER-12:HOMING, which grants that munition only
        // for that rack size.
        return family.name().toUpperCase(Locale.ROOT) + "-" + rackSize + ":"
                + (name.startsWith("M_") ? name.substring(2) : name);
    }

    /** Is this ammo standard, with no special munition? */
    public static boolean isStandard(final AmmoType at) {
        // Only the exact set {M_STANDARD} counts; a set mixing M_STANDARD with another munition is
        // checked entry by entry, and then needs a STANDARD entry too.
        return at.getMunitionType().equals(EnumSet.of(AmmoType.Munitions.M_STANDARD));
    }

    /**
     * Is this ammo a legal issue under {@code allowed}?
     *
     * <p>Each munition must be named either in the family form or in the
     * form sized for this ammo's rack.
     */
    public static boolean isAllowed(final AmmoType at, final Set<String> allowed) {
        if (isStandard(at)) {
            return true;
        }
        // An empty munition set is refused outright instead of passing the loop below with nothing
        // to check.
        if (at.getMunitionType().isEmpty()) {
            return false;
        }
        for (final AmmoType.Munitions m : at.getMunitionType()) {
            // Example: ROCKET_LAUNCHER rack 7 with M_HOMING passes on ROCKET_LAUNCHER:HOMING or on
            // ROCKET_LAUNCHER-7:HOMING; ROCKET_LAUNCHER-12:HOMING alone does not grant it.
            if (!allowed.contains(entry(at.getAmmoType(), m))
                    && !allowed.contains(entry(at.getAmmoType(), at.getRackSize(), m))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether {@code wanted} can replace {@code current} in a bin of this
     * unit: same family, rack size and tonnage, same battle armor flag,
     * ProtoMek ammo only on ProtoMeks, and only ATM on aerospace units.
     */
    public static boolean fits(final Entity unit, final AmmoType current, final AmmoType wanted) {
        // Any difference in family, rack size or tonnage for this unit rules the swap out before
        // the flag checks run.
        if (current.getAmmoType() != wanted.getAmmoType()
                || current.getRackSize() != wanted.getRackSize()
                || current.getTonnage(unit) != wanted.getTonnage(unit)) {
            return false;
        }
        if (wanted.hasFlag(AmmoType.F_BATTLEARMOR) != current.hasFlag(AmmoType.F_BATTLEARMOR)) {
            return false;
        }
        if (wanted.hasFlag(AmmoType.F_PROTOMEK) && !(unit instanceof ProtoMek)) {
            return false;
        }
        // On a ProtoMek, machine-gun ammo must be the ProtoMek variant.
        if (((unit instanceof ProtoMek) && wanted.hasFlag(AmmoType.F_MG)
                && !wanted.hasFlag(AmmoType.F_PROTOMEK))) {
            return false;
        }
        // Aerospace units accept only ATM in this check; every other family is refused for them.
        return !((unit instanceof Aero)
                && (wanted.getAmmoType() != AmmoType.AmmoTypeEnum.ATM));
    }

    /** Whether the ammo's tech base suits the unit and the ammo exists in {@code year}. */
    public static boolean available(final Entity unit, final AmmoType at, final int year) {
        final TechBase base = at.getTechBase();
        // Mixed-tech units skip the tech-base test, and ammo with base ALL passes it; otherwise
        // Clan ammo needs a Clan unit and non-Clan ammo a non-Clan unit.
        if (!unit.isMixedTech() && (base != TechBase.ALL)
                && ((base == TechBase.CLAN) != unit.isClan())) {
            return false;
        }
        // Clan dates apply to Clan ammo, and to ammo with base ALL when the unit is Clan.
        final boolean clanDates = ((base == TechBase.CLAN)
                || ((base == TechBase.ALL) && unit.isClan()));
        return at.isAvailableIn(year, clanDates);
    }

    /**
     * Why {@code wanted} may not replace {@code current}, or {@code null} if
     * it may. A {@code null} {@code wanted} is reported as ammo that doesn't
     * exist; the same ammo is always allowed.
     */
    public static String whyNot(final Entity unit, final AmmoType current, final AmmoType wanted,
                               final int year, final Set<String> allowed) {
        if (wanted == null) {
            return "that ammo doesn't exist";
        }
        // Checked before the rule tests, so the ammo already in the bin stays acceptable even if
        // the list no longer grants it or its year is out. Internal names compare
        // case-insensitively.
        if (current.getInternalName().equalsIgnoreCase(wanted.getInternalName())) {
            return null;
        }
        // The order decides the message: fit is reported before the allowed list, and the list
        // before availability.
        if (!fits(unit, current, wanted)) {
            return wanted.getName() + " doesn't fit a bin of " + current.getName();
        }
        if (!isAllowed(wanted, allowed)) {
            return wanted.getName() + " isn't issued here";
        }
        if (!available(unit, wanted, year)) {
            return wanted.getName() + " isn't available to this unit in " + year;
        }
        return null;
    }

}
