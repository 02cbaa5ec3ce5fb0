/*
 * Implements DataRepository, which declares no members, so this class adds nothing.
 */
package com.dalsatro.freevipvpn.repository

class DefaultRepository : DataRepository {

}
