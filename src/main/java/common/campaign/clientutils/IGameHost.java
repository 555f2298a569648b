/*
 * Lets a game client report a status, ask whether the user is admin or mod, get the username, and
 * pass feedback requests on.
 */
package common.campaign.clientutils;

import megamek.common.event.GameCFREvent;

public interface IGameHost
{

    public void changeStatus(int status);

    public boolean isAdmin();

    public boolean isMod();

    public String getUsername();
    
    public void gameClientFeedbackRquest(GameCFREvent e);


}
