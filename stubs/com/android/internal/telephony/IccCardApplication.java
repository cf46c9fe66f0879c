// Stand-in for the platform's IccCardApplication: an application on the stand-in SIM.
package com.android.internal.telephony;

public class IccCardApplication {
    public enum AppType { APPTYPE_SIM, APPTYPE_USIM, APPTYPE_RUIM, APPTYPE_CSIM, APPTYPE_ISIM }

    public final AppType app_type;
    public final String aid;

    public IccCardApplication(AppType appType, String aid) {
        this.app_type = appType;
        this.aid = aid;
    }
}
