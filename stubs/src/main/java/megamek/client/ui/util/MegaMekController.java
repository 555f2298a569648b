/*
 * Plain stand-in for MegaMek's MegaMekController: the dispatcher of keyboard commands to the
 * battle window's panels; this stand-in binds no keys.
 */
package megamek.client.ui.util;

/**
 * Keyboard command dispatch.
 */
public class MegaMekController {
}
