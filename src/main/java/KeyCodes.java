/**
 * buildCodes and masks both hold 17 entries, so one index can pair a key code (48 to 57 are '0' to
 * '9') with a bit mask; several masks set two bits.
 */
public interface KeyCodes {

    public static final int[] commandTypes = {4, 4, 2, 2, 5};
    public static final int[] buildCodes = new int[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57
    		        , -1, -6, -2, -5, -20, -21, -22};
    public static final int[] masks = {
    	0x0001, 0x0002, 0x0404, 
    	0x0008, 0x1010, 0x4020, 
        0x2040, 0x0080, 0x0900, 
    	0x0200, 0x0400, 0x0800, 
    	0x1000, 0x2000, 0x4000, 
    	0x8000, 0x10000
    };
    public static final int[][] keySequences = {{2, 1, 1, 16}};

}
