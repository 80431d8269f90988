/*
 * Declares a class with no members, fields or behaviour.
 */
package com.lorrorix.ehealth.retrofit.entity

class Empty
