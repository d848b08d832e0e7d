/*
 * Names a web-app experience by its route path, with one predefined instance.
 */
package clinic.felt.embeddedcare

class ComponentExperience(internal val route: String) {

    companion object {
        val DismissableCallToAction: ComponentExperience = ComponentExperience("/dismissable-call-to-action")
    }
}
