package com.selbetia.passconnect.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selbetia.passconnect.ServerTest;
import com.selbetia.passconnect.api.domainobjects.PMConsumerPass;
import com.tsc.passconnect.R;

import org.junit.Test;

/** Job 22: the loyalty and rewards lists, use now opening the loyalty card or the redeem screen. */
public class PassListTest extends ServerTest {

    /** Lists the signed-in person's passes on the screen and taps use now on the only row. */
    private static Intent useNow(BasePassListActivity screen, String passId) throws Exception {
        ListView list = screen.findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();
        waitFor(() -> adapter.getCount() == 2); // one pass and the footer
        assertEquals(passId, ((PMConsumerPass) adapter.getItem(0)).getPassId());
        adapter.getView(0, null, list).findViewById(R.id.btn_use_now).performClick();
        Intent started = nextStarted();
        assertEquals(passId, ((PMConsumerPass) started.getParcelableExtra("pass")).getPassId());
        return started;
    }

    @Test
    public void loyaltyListOpensLoyaltyCard() throws Exception {
        signIn();
        LoyaltyListActivity screen = launch(LoyaltyListActivity.class, null);
        assertEquals(screen.getString(R.string.title_loyalty), screen.getTitle());
        assertEquals(LoyaltyActivity.class.getName(), useNow(screen, "pass-101").getComponent().getClassName());
    }

    @Test
    public void rewardListOpensRedeemScreen() throws Exception {
        signIn();
        RewardListActivity screen = launch(RewardListActivity.class, null);
        assertEquals(screen.getString(R.string.title_rewards), screen.getTitle());
        assertEquals(RedeemPassActivity.class.getName(), useNow(screen, "pass-102").getComponent().getClassName());
    }
}
