// Stand-in for Expo's Record and @Field (expo.modules.kotlin.records): a type the host fills from a
// JS object, one @Field property per key.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
