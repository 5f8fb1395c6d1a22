package t5.sdk;

/** The settings as the SDK's own calls (authenticate, bill options, tier info) read them: the same as Deployment's. */
final class DeploymentSDK extends Deployment {
}
