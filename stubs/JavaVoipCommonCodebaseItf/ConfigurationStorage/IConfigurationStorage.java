package JavaVoipCommonCodebaseItf.ConfigurationStorage;

/**
 * Stand-in for the VoIP engine's configuration interface: the brands an application build can be.
 */
public interface IConfigurationStorage {

    enum ApplicationType {
        VoipChief,
        Callmi,
        YourDialer
    }
}
