// Stand-in for Realm Java (io.realm.Realm, io.realm.RealmQuery), whose native libraries cannot load
// on a JVM. One process-wide store keeps the managed objects of each class; every Realm instance sees
// the same objects. After each transaction all objects are written with Gson to
// <filesDir>/default.realm.json, which Realm.init reads back, so a new process finds them.
// A transaction that throws is rolled back to the last committed state.
package io.realm

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File

class Realm private constructor() {

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    fun <E : RealmObject> where(clazz: Class<E>): RealmQuery<E> = synchronized(lock) {
        @Suppress("UNCHECKED_CAST")
        RealmQuery(ArrayList(objects[clazz].orEmpty()) as List<E>)
    }

    fun <E : RealmObject> createObject(clazz: Class<E>): E = synchronized(lock) {
        val obj = clazz.newInstance()
        objects.getOrPut(clazz) { ArrayList() }.add(obj)
        obj
    }

    fun <E : RealmObject> copyFromRealm(realmObject: E): E =
        gson.fromJson(gson.toJsonTree(realmObject), realmObject.javaClass)

    fun executeTransaction(transaction: Transaction) = synchronized(lock) {
        try {
            transaction.execute(this)
        } catch (e: Throwable) {
            load(committed)
            throw e
        }
        committed = save()
        file!!.writeText(committed)
    }

    fun close() {}

    companion object {
        private val lock = Any()
        private val gson = Gson()
        private val objects = LinkedHashMap<Class<*>, MutableList<RealmObject>>()
        private var file: File? = null
        private var committed = "{}"

        @JvmStatic
        fun init(context: Context) = synchronized(lock) {
            file = File(context.applicationContext.filesDir, "default.realm.json")
            committed = if (file!!.exists()) file!!.readText() else "{}"
            load(committed)
        }

        @JvmStatic
        fun getDefaultInstance(): Realm {
            checkNotNull(file) { "Call Realm.init(Context) before creating a Realm instance" }
            return Realm()
        }

        private fun load(json: String) {
            objects.clear()
            for ((name, list) in gson.fromJson(json, JsonObject::class.java).entrySet()) {
                val clazz = Class.forName(name)
                objects[clazz] = list.asJsonArray.mapTo(ArrayList()) { gson.fromJson(it, clazz) as RealmObject }
            }
        }

        private fun save(): String {
            val root = JsonObject()
            for ((clazz, list) in objects) root.add(clazz.name, gson.toJsonTree(list))
            return gson.toJson(root)
        }
    }
}

class RealmQuery<E : RealmObject> internal constructor(private val results: List<E>) {
    fun findFirst(): E? = results.firstOrNull()
}
