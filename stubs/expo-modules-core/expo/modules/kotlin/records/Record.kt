// Stand-in for Expo modules core (expo-modules-core, not served here): records, the typed objects that a function
// receives from a JavaScript object. The host sets each @Field from the key of the same name; missing keys keep
// the field's default.
package expo.modules.kotlin.records

interface Record

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field(val key: String = "")
