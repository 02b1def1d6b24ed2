/*
 * Static shortcuts to the GdprManager singleton; isGranted returns isGdprUser, that is EEA status,
 * rather than the stored choice.
 */
package net.vallara.uniform.gdpr;

public class GdprHelper {

    /**
     * 设置用户同意状态
     * @param toBeGranted true：选择同意；false：选择拒绝
     */
    public static void setGranted(boolean toBeGranted){
        GdprManager.getInstance().setGranted(toBeGranted);
    }

    /**
     * 用户是否为GDPR（EEA）用户
     * @return true：是GDPR用户
     */
    public static boolean isGranted(){
        return GdprManager.getInstance().isGdprUser();
    }
}
