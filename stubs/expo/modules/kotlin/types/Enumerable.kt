// Stand-in for Expo's Enumerable (expo.modules.kotlin.types): an enum the host reads from JS by its
// `value`.
package expo.modules.kotlin.types

interface Enumerable
