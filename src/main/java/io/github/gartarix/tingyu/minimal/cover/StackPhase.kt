/*
 * Defines four stack phases as plain enum constants with no attached data.
 */
package io.github.gartarix.tingyu.minimal.cover

enum class StackPhase { IDLE, DRAG, COMMIT, SPRING }
