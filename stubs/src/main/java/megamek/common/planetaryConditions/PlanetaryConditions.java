/*
 * Plain stand-in for MegaMek's PlanetaryConditions: a battle's light, weather, wind and fog codes
 * (0 = none; light 1 dusk to 4 pitch black, weather 1 light rain to 13 heavy hail, wind 1 light to
 * 6 F4 tornado, fog 1 light, 2 heavy) and whether EMI is in effect.
 */
package megamek.common.planetaryConditions;

/**
 * Conditions a battle is fought in.
 */
public class PlanetaryConditions {

    private int light;
    private int weather;
    private int wind;
    private int fog;
    private boolean emi;

    public int getLight() {
        return light;
    }

    public void setLight(int light) {
        this.light = light;
    }

    public int getWeather() {
        return weather;
    }

    public void setWeather(int weather) {
        this.weather = weather;
    }

    public int getWind() {
        return wind;
    }

    public void setWind(int wind) {
        this.wind = wind;
    }

    public int getFog() {
        return fog;
    }

    public void setFog(int fog) {
        this.fog = fog;
    }

    public boolean isEMI() {
        return emi;
    }

    public void setEMI(boolean emi) {
        this.emi = emi;
    }
}
