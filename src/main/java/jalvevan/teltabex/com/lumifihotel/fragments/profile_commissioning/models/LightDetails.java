/*
 * Plain holder for a Hue light's id, name, type, model and color.
 */
package jalvevan.teltabex.com.lumifihotel.fragments.profile_commissioning.models;

public class LightDetails {

    public String hueId;
    public String hueName;
    public String hueType;
    public String model = "";
    public String color = "";
}
