/*
 * Runs the seeded task instance 1 through SchedulerBean.executeNow against a GreenMail SMTP server
 * on a free port, changing the mail settings between runs. The audit status message is null when
 * nothing goes out and LIC_EXP_SENT when the mail is sent. The finally block clears MAIL_SERVER
 * and stops the server even when an assertion fails.
 */
package com.adventnet.sym.adsm.common.server.taskengine;

import static org.junit.jupiter.api.Assertions.*;

import com.adventnet.sym.adsm.common.server.TestDatabase;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;
import com.adventnet.taskengine.internal.SchedulerBean;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.jupiter.api.Test;

/** The seeded licence mailer task (instance 1) run by the task engine, as the free edition is. */
class ProductUsageMailerTest
{
	@Test
	void theFreeEditionsExpiryMailGoesOutOnceAndTheFlagStopsRepeats() throws Exception
	{
		TestDatabase.usePostgres();
		GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		smtp.start();
		try
		{
			SchedulerBean scheduler = new SchedulerBean();
			ADSMPersUtil.updateSyMParameter("MAIL_SERVER", null);
			assertNull(scheduler.executeNow(1).getAuditStatusMessage(), "no mail settings, nothing sent");
			ADSMPersUtil.updateSyMParameter("MAIL_SERVER", "127.0.0.1");
			ADSMPersUtil.updateSyMParameter("MAIL_PORT", String.valueOf(smtp.getSmtp().getPort()));
			ADSMPersUtil.updateSyMParameter("ADMIN_MAIL_ID", "admin@example.test");
			// Clearing the sent flag lets the next run send; the run after that finds the flag set
			// and sends nothing, and the single received message confirms it.
			ADSMPersUtil.updateSyMParameter("IS_EXPIRED_MAIL_SENT", null);
			assertEquals("LIC_EXP_SENT", scheduler.executeNow(1).getAuditStatusMessage());
			assertNull(scheduler.executeNow(1).getAuditStatusMessage());
			assertEquals(1, smtp.getReceivedMessages().length);
			assertEquals("admin@example.test", smtp.getReceivedMessages()[0].getAllRecipients()[0].toString());
		}
		finally
		{
			ADSMPersUtil.updateSyMParameter("MAIL_SERVER", null);
			smtp.stop();
		}
	}
}
