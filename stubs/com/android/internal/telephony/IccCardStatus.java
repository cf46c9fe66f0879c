// Stand-in for the platform's IccCardStatus: the applications that the stand-in SIM reports.
package com.android.internal.telephony;

import java.util.ArrayList;
import java.util.List;

public class IccCardStatus {
    private final List<IccCardApplication> mApplications;

    IccCardStatus(List<IccCardApplication> applications) {
        mApplications = new ArrayList<IccCardApplication>(applications);
    }

    public int getNumApplications() {
        return mApplications.size();
    }

    public IccCardApplication getApplication(int index) {
        return mApplications.get(index);
    }
}
