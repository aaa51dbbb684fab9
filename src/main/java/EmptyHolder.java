/**
 * Declares no members; instances carry nothing beyond their own identity.
 */
class EmptyHolder {
}
