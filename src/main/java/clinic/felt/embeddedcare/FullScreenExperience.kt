/*
 * Holds a web-app route path, which FullScreenFragment appends to the web app URL; the companion
 * provides three preset routes.
 */
package clinic.felt.embeddedcare

class FullScreenExperience(internal val route: String) {

    companion object {
        val HomeScreen: FullScreenExperience = FullScreenExperience("/home")
        val ValuePropositionScreen: FullScreenExperience = FullScreenExperience("/value-props")
        val PricingScreen: FullScreenExperience = FullScreenExperience("/pricing")
    }
}
