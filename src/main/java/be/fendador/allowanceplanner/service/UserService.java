/*
 * Reads users; a user's allowance is the sum of its history amounts, turned from hundredths into a
 * decimal.
 */
package be.fendador.allowanceplanner.service;

import be.fendador.allowanceplanner.dto.UserDto;
import be.fendador.allowanceplanner.dto.UserWithAllowanceDto;
import be.fendador.allowanceplanner.repository.UserRepository;

import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;

/**
 * Spring bean whose repository is supplied through the constructor.
 */
@Service
public class UserService {

    private final UserRepository userRepository;

    public UserService(UserRepository userRepository) {
        this.userRepository = userRepository;
    }

    /**
     * Runs one findAll and keeps only id and name per user; an empty table gives an empty list.
     */
    public List<UserDto> getUsers() {
        return userRepository.findAll().stream()
                .map(u -> new UserDto(u.getId(), u.getName()))
                .toList();
    }

    /**
     * The sum query runs only when the user exists, because it sits inside map; otherwise the
     * result is an empty Optional. Dividing by 100.0 gives a double, so a sum of 1234 becomes
     * 12.34.
     */
    public Optional<UserWithAllowanceDto> getUser(int userId) {
        return userRepository.findById(userId)
                .map(u -> new UserWithAllowanceDto(u.getId(), u.getName(),
                        userRepository.sumHistoryAmount(userId) / 100.0));
    }

    /**
     * Checks existence only, without building a DTO or summing history.
     */
    public boolean userExists(int userId) {
        return userRepository.existsById(userId);
    }
}
