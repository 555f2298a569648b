/*
 * Plain stand-in for MegaMek's MutualSupportPathRanker: the path ranker of Caspar bots, ranking as
 * the basic ranker does.
 */
package megamek.client.bot.princess;

/**
 * Caspar's path ranker.
 */
public class MutualSupportPathRanker extends BasicPathRanker {

    public MutualSupportPathRanker(Princess owner) {
        super(owner);
    }
}
