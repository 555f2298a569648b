/*
 * Plain stand-in for MegaMek's Caspar bot: a Princess that ranks moves with the mutual support
 * ranker and greets as Caspar.
 */
package megamek.client.bot.caspar;

import megamek.client.bot.AIType;
import megamek.client.bot.princess.MutualSupportPathRanker;
import megamek.client.bot.princess.PathRanker;
import megamek.client.bot.princess.Princess;

/**
 * The Caspar bot.
 */
public class Caspar extends Princess {

    public Caspar(String name, String host, int port) {
        super(name, host, port);
    }

    @Override
    protected AIType aiType() {
        return AIType.CASPAR;
    }

    @Override
    public void initializePathRankers() {
        registerPathRanker(PathRanker.PathRankerType.Basic, new MutualSupportPathRanker(this));
    }
}
