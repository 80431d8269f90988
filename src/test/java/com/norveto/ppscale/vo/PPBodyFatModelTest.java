/*
 * Checks the body-fat percentage of one 170 cm, 40-year-old user weighed at 70.0 kg. For a man at
 * impedance 500 it comes to 24.58. It rises with impedance and is higher for a woman at the same
 * impedance.
 */
package com.norveto.ppscale.vo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norveto.ppscale.business.device.PPUnitType;
import org.junit.Test;

public class PPBodyFatModelTest {

    private static double fat(PPUserGender sex, int impedance) {
        PPUserModel user = new PPUserModel.Builder().setSex(sex).setHeight(170).setAge(40).build();
        return new PPBodyFatModel(70.0, impedance, user, new PPDeviceModel("AA:BB", "Health Scale"), PPUnitType.Unit_KG)
                .getPpBodyfatPercentage();
    }

    @Test
    public void bodyFatFollowsImpedanceAndSex() {
        assertEquals(24.58, fat(PPUserGender.PPUserGenderMale, 500), 0.01);
        assertTrue(fat(PPUserGender.PPUserGenderMale, 600) > fat(PPUserGender.PPUserGenderMale, 500));
        assertTrue(fat(PPUserGender.PPUserGenderFemale, 500) > fat(PPUserGender.PPUserGenderMale, 500));
    }
}
