package com.lorrorix.ehealth.realm

import io.realm.Realm
import io.realm.RealmObject

open class RConifg : RealmObject() {

	var userID: String = ""

	var isLogin = false

	var isShowWelcome = false

	var height = 0

	var sex = 1

	var birth = ""

	var cCode = ""

	companion object {
		// Returns an unmanaged copy of the stored config, creating the record if none exists yet
		fun clone(): RConifg {
			val realm = Realm.getDefaultInstance()
			var rConifg = realm.where(RConifg::class.java).findFirst()
			if (rConifg == null) {
				realm.executeTransaction {
					// Creating the object inside the transaction stores a record with the field
					// defaults, so later lookups find it instead of creating another.
					rConifg = realm.createObject(RConifg::class.java)
				}
			}
			val copy = realm.copyFromRealm(rConifg!!)
			realm.close()
			return copy
		}
	}

}
