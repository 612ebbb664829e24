/*
 * Lists the screen-off timeout choices the settings helper reads and writes. Each choice pairs a
 * system value in milliseconds with a display label, and NEVER uses -1.
 */
package sang.fastcharger.superfastcharger;

public enum TIMEOUT
{
    SECOND_15(15 * 1000, "15 seconds"), 
    SECOND_30(30 * 1000, "30 seconds"), 
    MINUTE_1(60 * 1000, "1 minute"), 
    MINUTE_2(2 * 60 * 1000, "2 minutes"), 
    MINUTE_5(5 * 60 * 1000, "5 minutes"), 
    MINUTE_10(10 * 60 * 1000, "10 minutes"), 
    MINUTE_30(30 * 60 * 1000, "30 minutes"),
    NEVER(-1, "Never");

    private int second;
    private String name;

    private TIMEOUT(int second, String name)
    {
        this.second = second;
        this.name = name;
    }
    
    /**
     * Linear search for the constant with exactly this value; anything unmatched, such as 45000 or
     * -1, yields NEVER.
     */
    public static TIMEOUT fromSecondValue(int second)
    {
        TIMEOUT result = NEVER;
        for(TIMEOUT type: TIMEOUT.values())
        {
            if (type.getSecond() == second)
            {
                result = type;
                break;
            }
        }
        
        return result;
    }

    public int getSecond()
    {
        return second;
    }
    public String getName()
    {
        return name;
    }

    /**
     * Returns the label, so a constant prints as e.g. "15 seconds".
     */
    public String toString()
    {
        return getName();
    }
}
