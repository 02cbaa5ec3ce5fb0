/*
 * Declares an empty repository interface that has no members yet.
 */
package com.dalsatro.freevipvpn.repository

interface DataRepository {

}
