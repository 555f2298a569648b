/*
 * Plain stand-in for MegaMek's PilotToolTip: HTML about a unit's pilot - name, skills and hits -
 * and the special abilities it holds.
 */
package megamek.client.ui.clientGUI.tooltip;

import megamek.common.options.PilotOptions;
import megamek.common.units.Crew;
import megamek.common.units.Entity;

/**
 * Pilot tooltips.
 */
public final class PilotToolTip {

    private PilotToolTip() {
    }

    /** The pilot's name, gunnery/piloting and hits. */
    public static StringBuilder getPilotTipDetailed(Entity entity, boolean showPortrait) {
        Crew crew = entity.getCrew();
        StringBuilder sb = new StringBuilder();
        if (crew == null) {
            return sb.append("No pilot");
        }
        sb.append("<B>").append(crew.getName()).append("</B> (").append(crew.getGunnery()).append('/')
                .append(crew.getPiloting()).append(')');
        return crew.getHits() > 0 ? sb.append(", ").append(crew.getHits()).append(" hits") : sb;
    }

    /** The pilot's Edge points, when it has any. */
    public static StringBuilder getCrewAdvantages(Entity entity, boolean detailed) {
        StringBuilder sb = new StringBuilder();
        int edge = entity.getCrew() == null ? 0 : entity.getCrew().getOptions().intOption(PilotOptions.EDGE);
        return edge > 0 ? sb.append("Edge ").append(edge) : sb;
    }
}
