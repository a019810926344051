/**
 * Each constant equals its own number. MissionEventThread passes the literal 1745 to
 * GameCanvas.readString rather than TEXT_KEY_1745, so changing a value here does not change that
 * call. The class only holds static constants.
 */
public class TextKeys
{

    /**
     * Only the first six values step evenly by ten, and the spacing after them is irregular, so no
     * key can be worked out from its place in the list.
     */
    public static final int TEXT_KEY_0 = 0;
    public static final int TEXT_KEY_10 = 10;
    public static final int TEXT_KEY_20 = 20;
    public static final int TEXT_KEY_30 = 30;
    public static final int TEXT_KEY_40 = 40;
    public static final int TEXT_KEY_50 = 50;
    public static final int TEXT_KEY_1570 = 1570;
    public static final int TEXT_KEY_1745 = 1745;
    public static final int TEXT_KEY_2213 = 2213;
    public static final int TEXT_KEY_2703 = 2703;
    public static final int TEXT_KEY_3094 = 3094;
    public static final int TEXT_KEY_3350 = 3350;
    public static final int TEXT_KEY_4410 = 4410;
    public static final int TEXT_KEY_5011 = 5011;
    public static final int TEXT_KEY_5399 = 5399;
    public static final int TEXT_KEY_5631 = 5631;
    public static final int TEXT_KEY_5979 = 5979;
    public static final int TEXT_KEY_6332 = 6332;
    public static final int TEXT_KEY_6720 = 6720;
    public static final int TEXT_KEY_7042 = 7042;
    public static final int TEXT_KEY_7466 = 7466;
    public static final int TEXT_KEY_7864 = 7864;
    public static final int TEXT_KEY_8312 = 8312;
    public static final int TEXT_KEY_8883 = 8883;
    public static final int TEXT_KEY_10153 = 10153;
    public static final int TEXT_KEY_10300 = 10300;
    public static final int TEXT_KEY_10367 = 10367;
    public static final int TEXT_KEY_10500 = 10500;
    public static final int TEXT_KEY_10711 = 10711;
    /**
     * These are compile-time constants, so Java copies their values into any class that uses them,
     * and a change here reaches that class only when it is recompiled.
     */
    public static final int TEXT_KEY_10883 = 10883;

    /**
     * The constructor does nothing, and no field depends on an instance.
     */
    public TextKeys()
    {
    }
}
