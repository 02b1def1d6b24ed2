/*
 * Two dialog styles; fromValue turns 0 into CONTINUE_STYLE and any other int into AGREE_STYLE.
 */
package net.vallara.uniform.gdpr;

public enum AlertStyle
{
    CONTINUE_STYLE(0),
    AGREE_STYLE(1)
    ;

    private int styleValue;

    private AlertStyle(int value){
        this.styleValue = value;
    }

    static AlertStyle fromValue(int value){
        switch (value){
            case 0:
                return CONTINUE_STYLE;
            case 1:
            default:
                return AGREE_STYLE;
        }
    }
}
