/*
 * Runs YYUtil's static input checks and its saved-account list against the game activity held by
 * SdkTestBase, and reads the message each rejection shows through Robolectric's ShadowToast.
 */
package com.zalvitro.sdk;

import static com.zalvitro.sdk.Util.YYUtil.checkCode;
import static com.zalvitro.sdk.Util.YYUtil.checkNameAndPassword;
import static com.zalvitro.sdk.Util.YYUtil.checkPassword;
import static com.zalvitro.sdk.Util.YYUtil.checkPhoneName;
import static com.zalvitro.sdk.Util.YYUtil.checkPhoneNameAndPassword;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalvitro.sdk.Util.YYUserData;
import com.zalvitro.sdk.Util.YYUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The input rules and the saved accounts that the login screens rest on. */
public class YYUtilRulesTest extends SdkTestBase {

    @Test
    public void inputRulesRejectWhatTheyMustAndSayWhy() {
        // Both bounds are inclusive, so a 20-character name and password pass, while the
        // 5-character and 21-character names below fail.
        assertTrue(checkNameAndPassword(game, "player_01", "abc123"));
        assertTrue(checkNameAndPassword(game, "a2345678901234567890", "a2345678901234567890"));
        assertFalse(checkNameAndPassword(game, "pl_01", "abc123"));
        assertFalse(checkNameAndPassword(game, "a23456789012345678901", "abc123"));
        assertFalse(checkNameAndPassword(game, "player-01", "abc123"));
        // Only the latest toast can be read, so this checks the message shown for the hyphen case;
        // it says the account must be 6-20 letters, digits or underscores.
        assertEquals("帐号须为6-20位字母、数字或下划线", ShadowToast.getTextOfLatestToast());
        // Unlike names, passwords may not contain underscores.
        assertFalse(checkNameAndPassword(game, "player_01", "abc_123"));
        assertEquals("密码须为6-20位字母或数字", ShadowToast.getTextOfLatestToast());
        assertFalse(checkPassword(game, "abc12"));

        // A phone number must have 11 digits and start with 1.
        assertTrue(checkPhoneNameAndPassword(game, "13800000000", "1234567"));
        assertFalse(checkPhoneName(game, "23800000000"));
        assertFalse(checkPhoneName(game, "1380000000"));
        assertEquals("请输入正确的11位手机号", ShadowToast.getTextOfLatestToast());

        // Codes pass only with 4 to 6 digits, with no letters.
        assertTrue(checkCode(game, "1234"));
        assertTrue(checkCode(game, "123456"));
        assertFalse(checkCode(game, "123"));
        assertFalse(checkCode(game, "12a4"));
        assertFalse(checkCode(game, "1234567"));
        assertEquals("请输入4-6位数字验证码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedAccountsKeepOneRowPerNameNewestFirstAndAtMostTen() {
        YYUtil util = YYUtil.getInstance();
        for (int i = 0; i < 12; i++) {
            util.saveUserData(game, String.format("player%02d", i), "secret" + i);
        }
        // Re-saving player05 with the true flag marks it logged in and moves it to the front. The
        // expected order is player05, then player11 down to player06, then player04 down to
        // player02. The oldest names, player00 and player01, fall off the ten-row limit.
        util.saveUserData(game, "player05", "renewed1", true);
        List<YYUserData> accounts = util.getUserDataList(game);

        assertEquals(10, accounts.size());
        assertEquals("player05", accounts.get(0).userName);
        assertEquals("renewed1", accounts.get(0).GetSrcPassword());
        assertTrue(accounts.get(0).isLogin);
        assertEquals("player11", accounts.get(1).userName);
        assertEquals("player02", accounts.get(9).userName);
        // Re-saving a name replaces its row instead of adding a second one.
        assertEquals(1, accounts.stream().filter(a -> a.userName.equals("player05")).count());
        // getUserData gives null for a name that fell off the list.
        assertNull(util.getUserData(game, "player01"));
    }
}
