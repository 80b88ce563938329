package net.cydelor.bestvpn.data_layer.providers.external.coroutines

import android.widget.EditText
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.cydelor.bestvpn.AppVar
import net.cydelor.bestvpn.MainActivity
import net.cydelor.bestvpn.R
import net.cydelor.bestvpn.domain_layer.DateTime
import net.cydelor.bestvpn.domain_layer.MyLogger

suspend fun logInSubscriber(myActivity: MainActivity) {

    UserLoginCoroutine.coroutineName =  "UserLogin"
    MyLogger.v("${UserLoginCoroutine.coroutineName} | Coroutine Thread | Begin")

    val emailEditText = myActivity.findViewById<EditText>(R.id.loginFragEditTextMail)
    val passwordEditText = myActivity.findViewById<EditText>(R.id.loginFragEditTextPassword)
    val logTextView = myActivity.findViewById<TextView>(R.id.loginFragTextViewLogs)

    // etape 1 j'informe l'utilisateur
    // ***************************

    // Execution coroutine
    withContext(Dispatchers.Main){showLoggingIn(logTextView)}

    // etape 2 - controles des champs, false si un champ est vide
    // ******************************
    suspend fun controlInputs(): Boolean{

        if(emailEditText.text.toString() != "" && passwordEditText.text.toString() != "") {
            return true
        } else {
            // Execution coroutine
            withContext(Dispatchers.Main) { logInIncompleteInputNotice(logTextView)}
            return false
        }
    }

    // etape 3 Je copie mes saisies
    // *****************************
    suspend fun hydrateAppVarWithInput(): Unit{

        // Execution coroutine
        withContext(Dispatchers.Main) { logInInputsCompleteNotice(myActivity, passwordEditText, emailEditText, logTextView)
        }
    }

    // etape 4 connection au serveur MySQL Interogation de la table subscriber
    // false si la connexion MySQL a echoue
    // **************************************************************************
    suspend fun executeAndWaitThreadToReadMySqlSubscriberData(): Boolean{
        UserLoginCoroutine.executeThreadToReadMySqlSubscriberData(AppVar.subscriberAndroidID, AppVar.subscriberMailInput)
        MyLogger.v("${UserLoginCoroutine.coroutineName} | Coroutine Thread | Lancement connection au serveur MySQL")

        // wait for the mysql thread
        try {
            MyLogger.v("${UserLoginCoroutine.coroutineName} | Coroutine Thread | wait 0.5 seconds")
            Thread.sleep(500)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        // etape 5 si la connexion a repondu et est ok on continue sinon Log
        // ************************************************************
        while (!UserLoginCoroutine.myThreadFinished) {  // boucle tant que le thread MySQL n'est pas fini, une requete en echec remet mySqlConnectionOk a false
            try {
                MyLogger.v("${UserLoginCoroutine.coroutineName} | Coroutine Thread | mySQLConnectionReplied : ${UserLoginCoroutine.mySqlConnectionReplied}")
                MyLogger.v("${UserLoginCoroutine.coroutineName} | Coroutine Thread | wait 0.5 more second")
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
        MyLogger.v("${UserLoginCoroutine.coroutineName} | Coroutine Thread | mySQLConnectionReplied : ${UserLoginCoroutine.mySqlConnectionReplied}")

        if (UserLoginCoroutine.mySqlConnectionOk) {
            MyLogger.v("${UserLoginCoroutine.coroutineName} | Coroutine Thread | mySQLConnectionOk : ${UserLoginCoroutine.mySqlConnectionOk}")
        } else {
            MyLogger.v("${UserLoginCoroutine.coroutineName} | Coroutine Thread | mySQLConnectionOk : ${UserLoginCoroutine.mySqlConnectionOk}")
            // Execution coroutine
            withContext(Dispatchers.Main){logInOfflineNotice(logTextView, myActivity)}
            return false
        }

        while (!UserLoginCoroutine.myThreadFinished) {  // doit etre true
            try {
                MyLogger.v("${UserLoginCoroutine.coroutineName} | Coroutine Thread | myThreadFinished : ${UserLoginCoroutine.myThreadFinished}")
                MyLogger.v("${UserLoginCoroutine.coroutineName} | Coroutine Thread | wait 0.5 seconds")
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
        MyLogger.v("${UserLoginCoroutine.coroutineName} | Coroutine Thread | myThreadFinished : ${UserLoginCoroutine.myThreadFinished}")

        MyLogger.v("${UserLoginCoroutine.coroutineName} | Coroutine Thread | MySQL data DB : ${UserLoginCoroutine.userData[0]} ${UserLoginCoroutine.userData[1]} ${UserLoginCoroutine.userData[2]} *** ${UserLoginCoroutine.userData[4]} ${UserLoginCoroutine.userData[5]}")

        return true
    }


    // etape 6 j'analyse les donnees de ladresse mail
    // **********************************************
    suspend fun controlUserDataFromDb(): Boolean{

        // 6 - is it a known account
        if (UserLoginCoroutine.userData[0] != "") {
            // Execution coroutine
            withContext(Dispatchers.Main){logInRegistrationExistsNotice(logTextView)}
            return true

        } else {
            // 6a - no account known, abort process
            // Execution coroutine
            withContext(Dispatchers.Main){showUnknownRegistration(logTextView, myActivity)}
            return false
        }
    }


    // etape 7 je lis le statut de la souscription de ce compte
    // ********************************************************
    suspend fun getSubscriptionStatus(): Boolean{

        // 7 is the subscription status for this mail account
        if (UserLoginCoroutine.userData[6] == "1") {

            // 7a the subscription is completed
            // Execution coroutine
            withContext(Dispatchers.Main){logInEmailVerifiedNotice(logTextView)}
            return true

        } else {

            // 7b the subscription has not been completed
            // Execution coroutine
            withContext(Dispatchers.Main){showUnverifiedMail(logTextView, myActivity)}
            return false
        }
    }

    // etape 8 je compare les mots de passe
    // ********************************************************
    suspend fun comparePasswords(): Boolean{

        // 8 - are the passwords identical
        if (UserLoginCoroutine.userData[3] == AppVar.subscriberPasswordInput) {

            // 8a now we control the mail address
            // Execution coroutine
            withContext(Dispatchers.Main){logInPasswordOkNotice(logTextView)}
            return true

        } else {

            // 8b kill process, wrong password
            // Execution coroutine
            withContext(Dispatchers.Main){showWrongPassword(logTextView, myActivity)}
            return false
        }
    }


    // etape 9 je compare l'adresse mail
    // ********************************************************
    suspend fun compareMail(): Unit{

        if (UserLoginCoroutine.userData[2] == AppVar.subscriberMailInput) {

            // 9a the password and the mail address are the same for this account
            // 9b add the userData values in our global variable
            AppVar.subscriberID = UserLoginCoroutine.userData[0].toInt()
            AppVar.subscriberMail = UserLoginCoroutine.userData[2]
            AppVar.subscriberPassword = UserLoginCoroutine.userData[3]
            AppVar.subscriptionEndDate = UserLoginCoroutine.userData[4]
            AppVar.subscriberLogged = true
            AppVar.subscriberLastLogin = DateTime.onlineTime()
            MyLogger.v("${UserLoginCoroutine.coroutineName} | Coroutine Thread | User TimeZone: ${AppVar.subscriberTimeZone}")
            MyLogger.v("${UserLoginCoroutine.coroutineName} | Coroutine Thread | GMT time: ${AppVar.subscriberLastLogin}")

            // 9c save in shared preference
            val userDataString =
                AppVar.subscriberID.toString() +
                        "|" + AppVar.subscriberAndroidID +
                        "|" + AppVar.subscriberMail +
                        "|" + AppVar.subscriberPassword +
                        "|" + AppVar.subscriptionEndDate +
                        "|" + AppVar.subscriberLastLogin

            MyLogger.v("${UserLoginCoroutine.coroutineName} | Coroutine Thread | userData string = ${userDataString.replace("|" + AppVar.subscriberPassword + "|", "|***|")}")

            MyLogger.v("${UserLoginCoroutine.coroutineName} | Coroutine Thread | > save userData in shared preference")
            // write in shared preference
            AppVar.preference.saveLoggedSubscriber(userDataString)
            MyLogger.v("${UserLoginCoroutine.coroutineName} | Coroutine Thread | wrote in shared preference: ${AppVar.preference.getLoggedSubscriber().replace("|" + AppVar.subscriberPassword + "|", "|***|")}")

            // etape 9d le statut de la souscription est complete
            // Execution coroutine
            withContext(Dispatchers.Main){logInSuccessNotice(logTextView)}

            MyLogger.v("${UserLoginCoroutine.coroutineName} | Coroutine Thread |  userID : ${AppVar.subscriberID} \n > in DB : ${UserLoginCoroutine.userData[0]}")
            MyLogger.v("${UserLoginCoroutine.coroutineName} | Coroutine Thread |  device identifier : ${AppVar.subscriberAndroidID} \n > in DB : ${UserLoginCoroutine.userData[1]}")
            MyLogger.v("${UserLoginCoroutine.coroutineName} | Coroutine Thread |  mail address : ${AppVar.subscriberMail} \n > in DB : ${UserLoginCoroutine.userData[2]}")
            MyLogger.v("${UserLoginCoroutine.coroutineName} | Coroutine Thread |  password *** correct \n > in DB : ***")
            MyLogger.v("${UserLoginCoroutine.coroutineName} | Coroutine Thread |  user has subscription until : ${AppVar.subscriptionEndDate} \n > in DB : ${UserLoginCoroutine.userData[4]}")
            MyLogger.v("${UserLoginCoroutine.coroutineName} | Coroutine Thread |  last log in set to : ${AppVar.subscriberLastLogin} \n > in DB : ${AppVar.subscriberLastLogin}")


            MyLogger.v("${UserLoginCoroutine.coroutineName} | Coroutine Thread | > update DB last_login to : ${AppVar.subscriberLastLogin}")
            withContext(Dispatchers.Main){logInLastLoginUpdateNotice(logTextView)}

            // Execution thread MySQL ecriture last_login
            UserLoginCoroutine.executeThreadToUpdateMySqlSubscriberLastLogin(
                AppVar.subscriberID,
                AppVar.subscriberLastLogin
            )
            MyLogger.v("${UserLoginCoroutine.coroutineName} | Coroutine Thread | Lancement connection au serveur MySQL")

            // wait for the mysql thread
            try {
                MyLogger.v("${UserLoginCoroutine.coroutineName} | Coroutine Thread | wait 0.5 seconds")
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            while (!UserLoginCoroutine.myThreadFinished) {  // boucle tant que le thread MySQL n'est pas fini, une requete en echec remet mySqlConnectionOk a false
                try {
                    MyLogger.v("${UserLoginCoroutine.coroutineName} | Coroutine Thread | mySQLConnectionReplied : ${UserLoginCoroutine.mySqlConnectionReplied}")
                    MyLogger.v("${UserLoginCoroutine.coroutineName} | Coroutine Thread | wait 0.5 more second")
                    Thread.sleep(500)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
            MyLogger.v("${UserLoginCoroutine.coroutineName} | Coroutine Thread | mySQLConnectionReplied : ${UserLoginCoroutine.mySqlConnectionReplied}")

            if (UserLoginCoroutine.mySqlConnectionOk) {
                MyLogger.v("${UserLoginCoroutine.coroutineName} | Coroutine Thread | mySQLConnectionOk : ${UserLoginCoroutine.mySqlConnectionOk}")
            } else {
                MyLogger.v("${UserLoginCoroutine.coroutineName} | Coroutine Thread | mySQLConnectionOk : ${UserLoginCoroutine.mySqlConnectionOk}")
                // Execution coroutine
                withContext(Dispatchers.Main){finishLoggedInWithoutLastLogin(logTextView, myActivity)}
                return
            }

            while (!UserLoginCoroutine.myThreadFinished) {  // doit etre true
                try {
                    MyLogger.v("${UserLoginCoroutine.coroutineName} | Coroutine Thread | myThreadFinished : ${UserLoginCoroutine.myThreadFinished}")
                    MyLogger.v("${UserLoginCoroutine.coroutineName} | Coroutine Thread | wait 0.5 seconds")
                    Thread.sleep(500)
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }
            }
            MyLogger.v("${UserLoginCoroutine.coroutineName} | Coroutine Thread | myThreadFinished : ${UserLoginCoroutine.myThreadFinished}")


            // Execution coroutine
            withContext(Dispatchers.Main){logInCompleteNotice(logTextView,myActivity)}
        }
        else{
            MyLogger.v("${UserLoginCoroutine.coroutineName} | Coroutine Thread | something illogic append !")
            withContext(Dispatchers.Main){enableAllButtons(myActivity)}
            return
        }
    }

    // chaque etape qui echoue arrete le processus
    run steps@{
        // verification input 1
        // *********************
        if (!controlInputs()) return@steps

        // hydratation donnees depuis champs saisis
        // ****************************************
        hydrateAppVarWithInput()

        // verification de la validite des donnees subscriber dans la DB MySQL
        // *******************************************************************
        if (!executeAndWaitThreadToReadMySqlSubscriberData()) return@steps

        // verification de la validite de l email souscripteur
        // ***************************************************
        if (!controlUserDataFromDb()) return@steps

        // verification du statut de la subscription
        // -----------------------------------------
        if (!getSubscriptionStatus()) return@steps

        // verification password souscriber
        // ********************************
        if (!comparePasswords()) return@steps

        // verification mail souscriber
        // ****************************
        compareMail()
    }

    MyLogger.v("${UserLoginCoroutine.coroutineName} | Coroutine Thread | End")

}
