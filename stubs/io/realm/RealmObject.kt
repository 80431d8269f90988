// Stand-in for Realm Java's io.realm.RealmObject: the base class of the app's stored models.
// Fields of subclasses are stored by io.realm.Realm (this stand-in) as JSON.
package io.realm

abstract class RealmObject
