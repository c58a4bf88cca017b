/*
 * Builds a random password of the configured length from letters and digits, then guarantees each
 * required character class (lower case, upper case, digit, special) by keeping an existing
 * matching character or overwriting a random position. A set of claimed indices is carried through
 * the class checks in order, so a later replacement never overwrites a character that satisfied an
 * earlier requirement. The Generate operation ignores its input, wraps the password in a Password
 * root element and reports OK on the status given to init, so init must run before any generation.
 */
package de.lanritro.integration.adapter.security;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import groovy.lang.Tuple2;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.OptionalInt;
import java.util.Random;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.stream.Stream;

import org.apache.commons.lang.RandomStringUtils;
import org.dom4j.Document;

@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(displayName = "Password Generator",
        category = "Security",
        description = "Generates a random password based on the defined policy.",
        configurationBeanClass = PasswordGenerator.Configuration.class,
        version = "1.0.0"
)
public class PasswordGenerator implements Adapter {
    /**
     * Pool for the special-character requirement; one of these four is picked uniformly and always
     * overwrites a position, because the alphanumeric base never contains them.
     */
    static final String SPECIAL_CHARACTERS = "@#$%";
    private Status status;

    @SuppressWarnings("unused")
    public static class Configuration {
        @AdapterParameter(dataType = AdapterParameterDataType.INTEGER, displayName = "length", description = "Defines the password length", optional = false, defaultValue = "8")
        private int length = 8;

        @AdapterParameter(dataType = AdapterParameterDataType.BOOLEAN, displayName = "numberRequired", description = "Defines if a number is required.", optional = false, defaultValue = "false")
        private boolean numberRequired;

        @AdapterParameter(dataType = AdapterParameterDataType.BOOLEAN, displayName = "specialCharRequired", description = "Defines if a lowercase letter is required.", optional = false, defaultValue = "false")
        private boolean specialCharRequired;

        @AdapterParameter(dataType = AdapterParameterDataType.BOOLEAN, displayName = "lowerCaseCharRequired", description = "Defines if a uppercase letter is required.", optional = false, defaultValue = "false")
        private boolean lowerCaseCharRequired;

        @AdapterParameter(dataType = AdapterParameterDataType.BOOLEAN, displayName = "upperCaseCharRequired", description = "Defines if a special character (@#$%) is required.", optional = false, defaultValue = "false")
        private boolean upperCaseCharRequired;

        public int getLength() {
            return length;
        }

        public void setLength(int length) {
            this.length = length;
        }

        public boolean isNumberRequired() {
            return numberRequired;
        }

        public void setNumberRequired(boolean numberRequired) {
            this.numberRequired = numberRequired;
        }

        public boolean isSpecialCharRequired() {
            return specialCharRequired;
        }

        public void setSpecialCharRequired(boolean specialCharRequired) {
            this.specialCharRequired = specialCharRequired;
        }

        public boolean isLowerCaseCharRequired() {
            return lowerCaseCharRequired;
        }

        public void setLowerCaseCharRequired(boolean lowerCaseCharRequired) {
            this.lowerCaseCharRequired = lowerCaseCharRequired;
        }

        public boolean isUpperCaseCharRequired() {
            return upperCaseCharRequired;
        }

        public void setUpperCaseCharRequired(boolean upperCaseCharRequired) {
            this.upperCaseCharRequired = upperCaseCharRequired;
        }
    }

    /**
     * The host fills this through the bean returned by getConfigurationBean; the public
     * generatePassword reads it on each call.
     */
    private Configuration config = new Configuration();
    /**
     * One SecureRandom serves the base string, the position choice and every generated replacement
     * character.
     */
    private final Random random = new SecureRandom();

    @Override
    public void init(Status status, long actionId) throws AdapterException {
        // status stays null until this runs, and doGenerate dereferences it.
        this.status = status;
    }

    @Override
    public Configuration getConfigurationBean() {
        return config;
    }

    @Override
    public void cleanup() throws AdapterException {

    }

    /**
     * An IllegalArgumentException from generatePassword propagates before setOk, so a too-short
     * length never yields an OK status or a document.
     */
    @AdapterOperation(name = "Generate")
    public X4Document doGenerate(X4Document input){
        String password = generatePassword();
        status.setOk();

        final Document document = DOM4jUtils.createDocumentWithRootElement("Password");
        document.getRootElement().setText(password);

        return X4DocumentFactory.createX4Document(document);
    }

    @SuppressWarnings("WeakerAccess")
    public String generatePassword() {
        return generatePassword(config.getLength(), config.isLowerCaseCharRequired(), config.isUpperCaseCharRequired(), config.isNumberRequired(), config.isSpecialCharRequired());
    }

    /**
     * Example: length 4 with all four flags true gives minLength 4 and passes; length 3 with the
     * same flags throws before any randomness is used.
     */
    String generatePassword(int length, boolean isLowerCaseCharRequired, boolean isUpperCaseCharRequired, boolean isNumberRequired, boolean isSpecialCharRequired) {
        // Argument order differs from the parameter list but is irrelevant, since only the number
        // of true flags is counted.
        int minLength = calculateMinPasswordLength(isLowerCaseCharRequired, isNumberRequired, isSpecialCharRequired, isUpperCaseCharRequired);
        if(minLength > length) {
            throw new IllegalArgumentException("Invalid password length.");
        }

        // start and end of 0 leave the range choice to the library, while the two true flags
        // restrict the result to letters and digits.
        String randomAlphanumeric = RandomStringUtils.random(length, 0, 0, true, true, null, random);
        final Set<Integer> alreadyInsertedAt = new HashSet<>();

        // The two-argument overload suffices here because no position has been claimed yet.
        if(isLowerCaseCharRequired) {
            int indexOfFirstMatch = firstLowerCaseCharacter(randomAlphanumeric);
            if(indexOfFirstMatch < 0) {
                Tuple2<String, Integer> result = replaceAtRandomPosition(randomAlphanumeric, createLowerCaseChar());
                randomAlphanumeric = result.getFirst();
                alreadyInsertedAt.add(result.getSecond());
            }
            else {
                // Claiming the existing match keeps it safe: without this, a later digit or
                // special replacement could overwrite the only lower-case letter.
                alreadyInsertedAt.add(indexOfFirstMatch);
            }
        }
        if(isUpperCaseCharRequired) {
            int indexOfFirstMatch = firstUpperCaseCharacter(randomAlphanumeric);
            if(indexOfFirstMatch < 0) {
                Tuple2<String, Integer> result = replaceAtRandomPosition(randomAlphanumeric, createUpperCaseChar(), alreadyInsertedAt);
                randomAlphanumeric = result.getFirst();
                alreadyInsertedAt.add(result.getSecond());
            }
            else {
                alreadyInsertedAt.add(indexOfFirstMatch);
            }
        }
        if(isNumberRequired) {
            int indexOfFirstMatch = firstNumeric(randomAlphanumeric);
            if(indexOfFirstMatch < 0) {
                Tuple2<String, Integer> result = replaceAtRandomPosition(randomAlphanumeric, createNumericChar(), alreadyInsertedAt);
                randomAlphanumeric = result.getFirst();
                alreadyInsertedAt.add(result.getSecond());
            }
            else {
                alreadyInsertedAt.add(indexOfFirstMatch);
            }
        }
        if(isSpecialCharRequired) {
            final char specialChar = SPECIAL_CHARACTERS.charAt(random.nextInt(SPECIAL_CHARACTERS.length()));
            Tuple2<String, Integer> result = replaceAtRandomPosition(randomAlphanumeric, specialChar, alreadyInsertedAt);
            randomAlphanumeric = result.getFirst();
            alreadyInsertedAt.add(result.getSecond());
        }

        return randomAlphanumeric;
    }

    /**
     * Returns how many flags are true, i.e. the fewest positions needed to hold one character of
     * each required class.
     */
    private int calculateMinPasswordLength(Boolean ...settings) {
        return (int) Stream.of(settings).filter(x -> x).count();
    }

    Tuple2<String, Integer> replaceAtRandomPosition(String text, char charToInsert) {
        return replaceAtRandomPosition(text, charToInsert, Collections.emptySet());
    }

    /**
     * Rejects first when every index is claimed, then samples random indices until one is
     * unclaimed, which must exist after that check. Example: text of length 3 with {0, 2} excluded
     * retries until it draws 1. Returns the new string and the index used so the caller can claim
     * it.
     */
    Tuple2<String, Integer> replaceAtRandomPosition(String text, char charToInsert, Set<Integer> exceptPositions) {
        if(!isPositionRemainingToReplaceChar(text, exceptPositions)) {
            throw new IllegalArgumentException("No position left to replace character.");
        }

        int insertAt;
        do{
            insertAt = random.nextInt(text.length());
        }while(exceptPositions.contains(insertAt));

        StringBuilder newText = new StringBuilder(text);
        newText.setCharAt(insertAt, charToInsert);
        return new Tuple2<>(newText.toString(), insertAt);
    }

    /**
     * Counts only claimed indices inside the text; since a set holds no duplicates, a count equal
     * to the length means every position is taken.
     */
    private boolean isPositionRemainingToReplaceChar(String text, Set<Integer> exceptPositions) {
        return exceptPositions.stream().filter(p -> p < text.length()).count() != text.length();
    }

    char createNumericChar() {
        // Offsets 0 to 9 from code 48 give the ASCII characters '0' to '9'.
        return (char)(random.nextInt(10) + 48);
    }

    char createLowerCaseChar() {
        // Offsets from code 97 give 'a' to 'z'.
        return (char)(random.nextInt(26) + 97);
    }

    char createUpperCaseChar() {
        // Offsets from code 65 give 'A' to 'Z'.
        return (char)(random.nextInt(26) + 65);
    }

    private int firstLowerCaseCharacter(String text) {
        return firstMatch(text, Character::isLowerCase);
    }

    private int firstUpperCaseCharacter(String text) {
        return firstMatch(text, Character::isUpperCase);
    }

    private int firstNumeric(String text) {
        return firstMatch(text, Character::isDigit);
    }

    /**
     * Shared search for the three class checks: returns the index of the first character accepted
     * by the predicate, or -1 when none is.
     */
    private int firstMatch(String text, IntPredicate filter) {
        OptionalInt firstMatch = text.chars().filter(filter).findFirst();
        if(firstMatch.isPresent()) {
            // indexOf finds the first occurrence of the matched character, which is the same
            // position findFirst stopped at, since no earlier character matched.
            return text.indexOf(firstMatch.getAsInt());
        }
        else {
            return -1;
        }

    }
}
