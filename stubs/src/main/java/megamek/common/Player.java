/*
 * Plain stand-in for MegaMek's Player: a side in a game, with id, name, team, starting edge and
 * whether a bot plays it.
 */
package megamek.common;

/**
 * A player of a game.
 */
public class Player {

    /** Team of a player on no team. */
    public static final int TEAM_NONE = 0;

    private final int id;
    private final String name;
    private int team = TEAM_NONE;
    private int startingPos;
    private boolean bot;

    public Player(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getTeam() {
        return team;
    }

    public void setTeam(int team) {
        this.team = team;
    }

    /** The edge the player's units deploy at: 1 north, 2 south, 3 west, 4 east; 0 any. */
    public int getStartingPos() {
        return startingPos;
    }

    public void setStartingPos(int startingPos) {
        this.startingPos = startingPos;
    }

    public boolean isBot() {
        return bot;
    }

    public void setBot(boolean bot) {
        this.bot = bot;
    }

    /** Another player on a different team, or where either has no team. */
    public boolean isEnemyOf(Player other) {
        return other != null && other.id != id
                && (team == TEAM_NONE || other.team == TEAM_NONE || team != other.team);
    }

    @Override
    public String toString() {
        return name;
    }
}
