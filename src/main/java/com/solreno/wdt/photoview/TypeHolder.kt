/*
 * Declares an empty generic interface with no members, so implementers provide nothing.
 */
package com.solreno.wdt.photoview

interface TypeHolder<T>
